package unnamed;

/**
 * Internal thread to handle pending schedules.
 */
final class TimerThread
  extends Thread
{

  /**
   * Fires every task that is due, then sleeps until the next due time or until notified.
   */
  public final void run()
  {
    for (;;) {
      ContentLoader due = null;
      synchronized (this) {
        long currentTime = System.currentTimeMillis();
        if ((TaskScheduler.head != null) && (TaskScheduler.head.timeout <= currentTime)) {
          due = TaskScheduler.head.target;
          TaskScheduler.head = TaskScheduler.head.next;
        } else {
          try {
            wait(TaskScheduler.head == null ? 0 : TaskScheduler.head.timeout - currentTime);
          } catch (InterruptedException ix) {
          }
        }
      }
      // The task runs outside this monitor: a synchronous load holds its own monitor while it
      // cancels its time-out, which needs this one.
      if (due != null) {
        try {
          // Errors from a task are swallowed so one failing task does not stop the timer.
          due.onTimeout();
        } catch (Throwable t) {
        }
      }
    }
  }

}
