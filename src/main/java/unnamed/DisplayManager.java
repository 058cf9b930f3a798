/*
 * Keeps one manager per Display in a static table. While any manager is marked active, one shared
 * background thread calls flashBacklight on each active manager's display every interval
 * milliseconds. forDisplay creates and caches the managers, preferring a DeviceLights instance
 * loaded by name. setActive(true) starts the shared thread, and setActive(false) interrupts it
 * once no manager is active. setCurrent and vibrate pass straight through to the Display.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class DisplayManager implements Runnable
{
    
    /**
     * Maps each Display to its manager. It is created on the first forDisplay call, so setActive
     * and run rely on forDisplay having run first.
     */
    private static Hashtable displays;
    /**
     * Thread shared by all managers; run stops once this is null or the thread is interrupted.
     */
    private static Thread thread;
    /**
     * Milliseconds between flashing rounds, read once from config with 5000 as the default.
     */
    private static long interval = AppConfig2.getInstance().getLong("display.screensaverPreventionPeriod", 5000L);
    private Display display;
    private boolean active;

    public static DisplayManager forDisplay(Display display)
    {
        if(displays == null)
            displays = new Hashtable();
        DisplayManager manager;
        if((manager = (DisplayManager)displays.get(display)) == null)
        {
            // try the optional subclass first, fall back to the plain manager
            String className = "unnamed.DeviceLights";
            try
            {
                Class type = Class.forName(className);
                // Any failure here, whether the class is missing, cannot be built or cannot be
                // cast, is swallowed and leaves manager null.
                manager = (DeviceLights)type.newInstance();
                manager.display = display;
            }
            catch(Throwable _ex) { }
            if(manager == null)
                manager = new DisplayManager(display);
            displays.put(display, manager);
        }
        return manager;
    }

    /**
     * No-argument constructor reached through newInstance for DeviceLights; forDisplay sets
     * display afterwards.
     */
    DisplayManager()
    {
        active = false;
    }

    private DisplayManager(Display display)
    {
        active = false;
        this.display = display;
    }

    public final Display getDisplay()
    {
        return display;
    }

    public final void setActive(boolean on)
    {
        active = on;
        if(!active)
        {
            boolean anyActive = false;
            // Turning one manager off stops the thread only if a scan of every cached manager
            // finds none still active.
            Enumeration enumeration = displays.elements();
            do
            {
                if(!enumeration.hasMoreElements())
                    break;
                DisplayManager manager;
                if((manager = (DisplayManager)enumeration.nextElement()).active)
                {
                    anyActive = true;
                    break;
                }
            } while(true);
            if(!anyActive && thread != null && thread.isAlive())
            {
                thread.interrupt();
                thread = null;
            }
        } else
        if(thread == null || !thread.isAlive())
        {
            // A new thread is created only when none exists; otherwise the existing one is
            // started.
            if(thread == null)
                thread = new Thread(this);
            thread.start();
        }
    }

    public void run()
    {
        try
        {
            do
            {
                if(thread == null)
                    break;
                Enumeration enumeration = displays.elements();
                do
                {
                    if(!enumeration.hasMoreElements())
                        break;
                    DisplayManager manager;
                    if((manager = (DisplayManager)enumeration.nextElement()).active)
                        flashBacklight(manager.display);
                } while(true);
                // The interrupt from setActive(false) makes sleep throw, and the catch below ends
                // the loop.
                Thread.sleep(interval);
            } while(true);
        }
        catch(InterruptedException _ex) { }
    }

    public final boolean isActive()
    {
        return active;
    }

    void flashBacklight(Display display)
    {
        try
        {
            // Flashes for a duration of 1, and any failure is ignored, so one display cannot end
            // the loop for the others.
            display.flashBacklight(1);
        }
        catch(Throwable _ex) { }
    }

    public final void setCurrent(Displayable displayable)
    {
        display.setCurrent(displayable);
    }

    public final boolean vibrate(int duration)
    {
    	return display.vibrate(duration);
    }

}
