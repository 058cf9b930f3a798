/*
 * Registers a push alarm for one application class on a separate thread: the constructor wraps
 * this object in a thread, and run stores either the registerAlarm result or the exception it
 * threw, then wakes a thread waiting on this object's monitor.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;

public final class AlarmRegistrar implements Runnable {
  public Thread thread;
  public long alarmTime;
  public Exception error;

  public AlarmRegistrar(long alarmTime) {
    this.thread = new Thread(this);
    this.alarmTime = alarmTime;
  }

  public final void run() {
    try {
      try {
        // registerAlarm returns the previously scheduled alarm time, or 0 if none, so after run
        // alarmTime no longer holds the requested time.
        this.alarmTime = PushRegistry.registerAlarm("com.talvirix.mda.TalvirixAction", this.alarmTime);
      }
      catch (ConnectionNotFoundException e) {
        this.error = e;
      }
      catch (ClassNotFoundException e) {
        this.error = e;
      }
      catch (SecurityException e) {
        this.error = e;
      }
    }
    finally {
      // Notifying in finally wakes the waiter even if an exception not caught above escapes.
      synchronized (this) {
        notify();
      }
    }
  }
}
