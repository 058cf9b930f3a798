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
      synchronized (this) {
        long currentTime = System.currentTimeMillis();
        while ((TaskScheduler.head != null) && (TaskScheduler.head.timeout <= currentTime)) {
          try {
            // Errors from a task are swallowed so one failing task does not stop the timer.
            TaskScheduler.head.target.onTimeout();
          } catch (Throwable t) {
          }
          // Tasks leave the list only after running, and only from the head, so the list must stay
          // sorted by time.
          TaskScheduler.head = TaskScheduler.head.next;
        }
        if (TaskScheduler.head == null) {
          try {
            wait();
          } catch (InterruptedException ix) {
          }
        } else {
          try {
            wait(TaskScheduler.head.timeout - currentTime);
          } catch (InterruptedException ix) {
          }
        }
      }
    }
  }

}
