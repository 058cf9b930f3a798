/*
 * Keeps a singly linked list of pending ContentLoader timeouts, built from StringUtil nodes sorted
 * by due time from head and shared with a TimerThread started when the class loads. schedule and
 * cancel change the list while holding the thread's monitor, then notify it.
 */
package unnamed;

final class TaskScheduler {

	static StringUtil head;

	private static Thread worker;

	static {
		(worker = new TimerThread()).start();
	}

	static void schedule(ContentLoader listener, long delay) {
		synchronized (worker) {
			removeTask(listener);
			StringUtil task = new StringUtil(listener, System.currentTimeMillis() + delay);
			// Removing the listener's earlier entry first means rescheduling replaces it; a new
			// task goes before existing tasks with the same due time.
			if (head == null || task.timeout <= head.timeout) {
				task.next = head;
				head = task;
			} else {
				StringUtil previous = head;
				while (previous.next != null && task.timeout > previous.next.timeout) {
					previous = previous.next;
				}
				task.next = previous.next;
				previous.next = task;
			}
			worker.notify();
		}
	}

	static void cancel(ContentLoader listener) {
		synchronized (worker) {
			if (removeTask(listener) != null) {
				worker.notify();
			}
		}
	}

	private static StringUtil removeTask(ContentLoader listener) {
		if (head == null) {
			return null;
		} else if (head.target == listener) {
			StringUtil task = head;
			head = task.next;
			task.next = null;
			return task;
		}
		
		for(StringUtil i = head; i.next!=null; i = i.next) {
			if (i.next.target == listener) {
				StringUtil task = i.next;
				i.next = task.next;
				task.next = null;
				return task;
			}
		}
		return null;
	}
}
