/*
 * A unit of work with no arguments and no result, run via run().
 */
package unnamed;

public interface Task {
	void run();
}
