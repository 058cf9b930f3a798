/*
 * Backlight support that can only be created where DeviceControl loads; flashBacklight calls
 * DeviceControl.setLights and swallows any failure it raises.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;

public class DeviceLights
  extends DisplayManager
{

  /**
   * Class.forName throws ClassNotFoundException when the class is absent, so building this object
   * works as a capability check.
   */
  DeviceLights()
    throws ClassNotFoundException
  {
    Class deviceControl =
      Class.forName("com.nokia.mid.ui.DeviceControl");
    if (deviceControl == null)
      throw new ClassNotFoundException();
  }

  final void flashBacklight(Display display)
  {
    try {
      DeviceControl.setLights(0, 0x41);
    } catch (Throwable x) {
      // ignored
    }
  }

}
