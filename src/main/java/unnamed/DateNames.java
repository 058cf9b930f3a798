package unnamed;

import java.util.Calendar;

/**
 * Day and month names and the time of day, as Date's text forms show them.
 */
final class DateNames {
	private static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday",
			"Saturday"};
	private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July",
			"August", "September", "October", "November", "December"};

	/** @param day Calendar's day of the week, 1 (Sunday) to 7. */
	static String dayName(int day) {
		// A day outside 1 to 7 throws ArrayIndexOutOfBoundsException.
		return DAYS[day - 1];
	}

	/** @param month 0 (January) to 11. */
	static String monthName(int month) {
		// A month outside 0 to 11 throws ArrayIndexOutOfBoundsException.
		return MONTHS[month];
	}

	/** HH:MM:SS in the calendar's time zone. */
	static String formatTime(Calendar c) {
		StringBuffer sb = new StringBuffer();
		int[] parts = {c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
		for (int i = 0; i < 3; i++) {
			if (i > 0) sb.append(':');
			// Pads each part to two digits: 9:05:03 becomes 09:05:03.
			if (parts[i] < 10) sb.append('0');
			sb.append(parts[i]);
		}
		return sb.toString();
	}
}
