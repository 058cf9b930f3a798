package unnamed;

import java.util.Hashtable;

/**
 * The timers of setTimeout and setInterval: the last id given and the java.util.Timer of each id.
 */
final class TimerTable {
	int count;
	/**
	 * Keyed by id; a Hashtable accepts neither null keys nor null values.
	 */
	final Hashtable timers = new Hashtable();
}
