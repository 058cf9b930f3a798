/*
 * Script Date object built around a java.util.Date holding milliseconds since the epoch. Reading a
 * property maps day and month names to numeric indices, then falls back to the inherited property
 * map. invoke dispatches JavaScript-style getters, setters and formatters by method name, building
 * a fresh local Calendar and a fresh GMT Calendar from the date on each call. Setters write the
 * new instant back through setField and pass the remaining arguments on to the setter for the next
 * smaller field. parseDate reads a month-name date with an optional time, and both the string
 * constructor and parse use it.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateObject extends ScriptObject {
	/**
	 * Abbreviated month names indexed 0 for January to 11 for December, used only by parseDate to
	 * turn the first token into a Calendar month.
	 */
	private static String[] MONTH_NAMES = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
	/**
	 * hasProperty checks only these 18 names, so a name such as getUTCDate answers false unless it
	 * is also stored as a property.
	 */
	private static final String[] METHOD_NAMES;
	/**
	 * The instant this object stands for; every setter replaces it with a new Date rather than
	 * changing it in place.
	 */
	private Date date;

	/**
	 * Wraps the millisecond count as given, with no zone adjustment.
	 */
	public DateObject(long ms) {
		this.date = new Date(ms);
	}

	// tz is an offset in the form [-]hhmm
	public DateObject(long ms, int tz) {
		// The raw offset leaves out daylight saving, so this shift is the same all year.
		long rawOffset = (long)TimeZone.getDefault().getRawOffset();
		long offset = 0L;
		// The stored time is ms plus the default raw offset plus tz. Example tz -530: hours 5,
		// minutes 530 - 500 = 30, so 5*3,600,000 + 30*60,000 = 19,800,000 ms, negated to
		// -19,800,000 because tz is negative.
		int absTz = Math.abs(tz);
		int hours = absTz / 100;
		offset += hours * 60 * 60000;
		offset += (absTz - hours * 100) * 60000;
		if (tz < 0) offset = -offset;
		this.date = new Date(ms + (rawOffset + offset));
	}

	/**
	 * Bad input throws IllegalArgumentException, including NumberFormatException for bad digits,
	 * straight to the caller; parse is the path that turns such input into NaN.
	 */
	public DateObject(String d) {
		this.date = new Date(parseDate(d).getTime());
	}

	public final ScriptValue get(String s) {
		// Each check compares s with a DateNames name, ignoring case; weekday n from 1 to 7 yields
		// n - 1 through toDayIndex, and the first match wins.
		if (DateNames.dayName(1).toUpperCase().equalsIgnoreCase(s)) return new NumberValue(toDayIndex(1));
		if (DateNames.dayName(2).toUpperCase().equalsIgnoreCase(s)) return new NumberValue(toDayIndex(2));
		if (DateNames.dayName(3).toUpperCase().equalsIgnoreCase(s)) return new NumberValue(toDayIndex(3));
		if (DateNames.dayName(4).toUpperCase().equalsIgnoreCase(s)) return new NumberValue(toDayIndex(4));
		if (DateNames.dayName(5).toUpperCase().equalsIgnoreCase(s)) return new NumberValue(toDayIndex(5));
		if (DateNames.dayName(6).toUpperCase().equalsIgnoreCase(s)) return new NumberValue(toDayIndex(6));
		if (DateNames.dayName(7).toUpperCase().equalsIgnoreCase(s)) return new NumberValue(toDayIndex(7));
		// Month names yield their 0-based index; the checks run in a fixed mixed order, which only
		// matters if two names were equal.
		if (DateNames.monthName(3).toUpperCase().equalsIgnoreCase(s)) return new NumberValue(3.0);
		if (DateNames.monthName(7).toUpperCase().equalsIgnoreCase(s)) return new NumberValue(7.0);
		if (DateNames.monthName(11).toUpperCase().equalsIgnoreCase(s)) return new NumberValue(11.0);
		if (DateNames.monthName(1).toUpperCase().equalsIgnoreCase(s)) return new NumberValue(1.0);
		if (DateNames.monthName(0).toUpperCase().equalsIgnoreCase(s)) return new NumberValue(0.0);
		if (DateNames.monthName(6).toUpperCase().equalsIgnoreCase(s)) return new NumberValue(6.0);
		if (DateNames.monthName(5).toUpperCase().equalsIgnoreCase(s)) return new NumberValue(5.0);
		if (DateNames.monthName(2).toUpperCase().equalsIgnoreCase(s)) return new NumberValue(2.0);
		if (DateNames.monthName(4).toUpperCase().equalsIgnoreCase(s)) return new NumberValue(4.0);
		if (DateNames.monthName(10).toUpperCase().equalsIgnoreCase(s)) return new NumberValue(10.0);
		if (DateNames.monthName(9).toUpperCase().equalsIgnoreCase(s)) return new NumberValue(9.0);
		if (DateNames.monthName(8).toUpperCase().equalsIgnoreCase(s)) return new NumberValue(8.0);
		// Any other name is a plain property lookup; a null result becomes undefined in
		// MemberNode.evaluate.
		return super.properties.get(s);
	}

	public final void put(String k, ScriptValue v) {
		super.properties.put(k, v);
	}

	/**
	 * The cast of the long millisecond count keeps only its low 32 bits.
	 */
	public final int toInt() {
		return (int)this.date.getTime();
	}

	/**
	 * A date is truthy whatever instant it holds.
	 */
	public final boolean toBoolean() {
		return true;
	}

	public final String toStringValue() {
		return this.date.toString();
	}

	public final double toNumber() {
		return this.date.getTime();
	}

	/**
	 * True for a built-in method name from METHOD_NAMES or any key stored in the property map.
	 */
	public final boolean hasProperty(Object property) {
		if (ArrayUtils.indexOf(property, METHOD_NAMES) == -1 && !super.properties.containsKey(property)) return false;
		return true;
	}

	/**
	 * Getters read either the local calendar or a calendar set to GMT for the UTC fields. Setters
	 * update this.date through setField.
	 */
	public final ScriptValue invoke(String methodName, ScriptValue[] arguments, Scope context) throws ScriptException {
		// Both calendars are rebuilt from date on every call, so a setter reached through a
		// chained invoke sees the value written by the step before it.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(this.date);
		Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		utcCalendar.setTime(this.date);
		ScriptValue v;
		// Getters return Calendar fields as they are: months are 0-based, getDay goes through
		// toDayIndex so Sunday is 0, and getYear returns the same full year as getFullYear.
		if ("getDate".equals(methodName)) return new NumberValue(calendar.get(Calendar.DATE));
		if ("getUTCDate".equals(methodName)) return new NumberValue(utcCalendar.get(Calendar.DATE));
		if ("getDay".equals(methodName)) return new NumberValue(toDayIndex(calendar.get(Calendar.DAY_OF_WEEK)));
		if ("getUTCDay".equals(methodName)) return new NumberValue(toDayIndex(utcCalendar.get(Calendar.DAY_OF_WEEK)));
		if ("getFullYear".equals(methodName)) return new NumberValue(calendar.get(Calendar.YEAR));
		if ("getUTCFullYear".equals(methodName)) return new NumberValue(utcCalendar.get(Calendar.YEAR));
		if ("getYear".equals(methodName)) return new NumberValue(calendar.get(Calendar.YEAR));
		if ("getHours".equals(methodName)) return new NumberValue(calendar.get(Calendar.HOUR_OF_DAY));
		if ("getUTCHours".equals(methodName)) return new NumberValue(utcCalendar.get(Calendar.HOUR_OF_DAY));
		if ("getMilliseconds".equals(methodName)) return new NumberValue(calendar.get(Calendar.MILLISECOND));
		if ("getUTCMilliseconds".equals(methodName)) return new NumberValue(utcCalendar.get(Calendar.MILLISECOND));
		if ("getMinutes".equals(methodName)) return new NumberValue(calendar.get(Calendar.MINUTE));
		if ("getUTCMinutes".equals(methodName)) return new NumberValue(utcCalendar.get(Calendar.MINUTE));
		if ("getMonth".equals(methodName)) return new NumberValue(calendar.get(Calendar.MONTH));
		if ("getUTCMonth".equals(methodName)) return new NumberValue(utcCalendar.get(Calendar.MONTH));
		if ("getSeconds".equals(methodName)) return new NumberValue(calendar.get(Calendar.SECOND));
		if ("getUTCSeconds".equals(methodName)) return new NumberValue(utcCalendar.get(Calendar.SECOND));
		// Milliseconds since the epoch, the same value toNumber returns.
		if ("getTime".equals(methodName)) return new NumberValue(this.date.getTime());
		if ("getTimezoneOffset".equals(methodName)) {
			long l = (long)TimeZone.getDefault().getRawOffset();
			// Minutes are UTC minus local time, e.g. a raw offset of 3,600,000 ms gives -60, and
			// daylight saving is not applied.
			return new NumberValue(-l / 60000L);
		}
		// Setters return the new millisecond time. Calendar.getInstance is lenient by default, so
		// out-of-range values roll over; setDate(32) in a 31-day month lands on the 1st of the
		// next month.
		if ("setDate".equals(methodName)) {
			setField(methodName, arguments, calendar, Calendar.DATE);
			return new NumberValue(this.date.getTime());
		}
		if ("setUTCDate".equals(methodName)) {
			setField(methodName, arguments, utcCalendar, Calendar.DATE);
			return new NumberValue(this.date.getTime());
		}
		// Extra arguments cascade. setFullYear(y, m, d) sets the year, then calls setMonth(m, d),
		// which sets the month and then calls setDate(d); setDate passes nothing further.
		if ("setFullYear".equals(methodName)) {
			setField(methodName, arguments, calendar, Calendar.YEAR);
			try {
				this.invoke("setMonth", shiftArguments(arguments), context);
			} catch(ScriptException e) {}
			return new NumberValue(this.date.getTime());
		}
		if ("setUTCFullYear".equals(methodName)) {
			setField(methodName, arguments, utcCalendar, Calendar.YEAR);
			try {
				this.invoke("setUTCMonth", shiftArguments(arguments), context);
			} catch(ScriptException e) {}
			return new NumberValue(this.date.getTime());
		}
		// Example setHours(10, 30): HOUR_OF_DAY becomes 10, then setMinutes([30]) sets MINUTE to
		// 30, then setSeconds([]) throws in setField and the empty catch ends the chain, leaving
		// seconds unchanged.
		if ("setHours".equals(methodName)) {
			setField(methodName, arguments, calendar, Calendar.HOUR_OF_DAY);
			try {
				this.invoke("setMinutes", shiftArguments(arguments), context);
			} catch(ScriptException e) {}
			return new NumberValue(this.date.getTime());
		}
		if ("setUTCHours".equals(methodName)) {
			setField(methodName, arguments, utcCalendar, Calendar.HOUR_OF_DAY);
			try {
				this.invoke("setUTCMinutes", shiftArguments(arguments), context);
			} catch(ScriptException e) {}
			return new NumberValue(this.date.getTime());
		}
		if ("setMilliseconds".equals(methodName)) {
			setField(methodName, arguments, calendar, Calendar.MILLISECOND);
			return new NumberValue(this.date.getTime());
		}
		if ("setUTCMilliseconds".equals(methodName)) {
			setField(methodName, arguments, utcCalendar, Calendar.MILLISECOND);
			return new NumberValue(this.date.getTime());
		}
		if ("setMinutes".equals(methodName)) {
			setField(methodName, arguments, calendar, Calendar.MINUTE);
			try {
				this.invoke("setSeconds", shiftArguments(arguments), context);
			} catch(ScriptException e) {}
			return new NumberValue(this.date.getTime());
		}
		if ("setUTCMinutes".equals(methodName)) {
			setField(methodName, arguments, utcCalendar, Calendar.MINUTE);
			try {
				this.invoke("setUTCSeconds", shiftArguments(arguments), context);
			} catch(ScriptException e) {}
			return new NumberValue(this.date.getTime());
		}
		if ("setMonth".equals(methodName)) {
			setField(methodName, arguments, calendar, Calendar.MONTH);
			try {
				this.invoke("setDate", shiftArguments(arguments), context);
			} catch(ScriptException e) {}
			return new NumberValue(this.date.getTime());
		}
		if ("setUTCMonth".equals(methodName)) {
			setField(methodName, arguments, utcCalendar, Calendar.MONTH);
			try {
				this.invoke("setUTCDate", shiftArguments(arguments), context);
			} catch(ScriptException e) {}
			return new NumberValue(this.date.getTime());
		}
		if ("setSeconds".equals(methodName)) {
			setField(methodName, arguments, calendar, Calendar.SECOND);
			try {
				this.invoke("setMilliseconds", shiftArguments(arguments), context);
			} catch(ScriptException e) {}
			return new NumberValue(this.date.getTime());
		}
		if ("setUTCSeconds".equals(methodName)) {
			setField(methodName, arguments, utcCalendar, Calendar.SECOND);
			try {
				this.invoke("setUTCMilliseconds", shiftArguments(arguments), context);
			} catch(ScriptException e) {}
			return new NumberValue(this.date.getTime());
		}
		// setTime skips the calendars and builds a new Date straight from the number, truncated
		// toward zero by the long cast.
		if ("setTime".equals(methodName)) {
			if (arguments != null && arguments.length != 0 && !Double.isNaN(arguments[0].toNumber())) {
				this.date = new Date((long)arguments[0].toNumber());
				return new NumberValue(this.date.getTime());
			}
			throw new ScriptException(methodName + " : argument not optional.");
		}
		// Stores the argument as the full year and passes nothing on to month or day.
		if ("setYear".equals(methodName)) {
			setField(methodName, arguments, calendar, Calendar.YEAR);
			return new NumberValue(this.date.getTime());
		}
		// Local form '<Day> <Mon> <date> <year>' with abbreviated names and a date that is not
		// zero-padded.
		if ("toDateString".equals(methodName)) {
			StringBuffer sb = new StringBuffer();
			appendDayName(sb, calendar, true);
			sb.append(' ');
			appendMonthName(sb, calendar, true);
			sb.append(' ');
			sb.append(calendar.get(Calendar.DATE));
			sb.append(' ');
			sb.append(calendar.get(Calendar.YEAR));
			return new StringValue(sb.toString());
		}
		// GMT form '<Day>, <date> <Mon> <year> <time> GMT', with the time text from
		// DateNames.formatTime.
		if ("toUTCString".equals(methodName) || "toGMTString".equals(methodName)) {
			StringBuffer sb = new StringBuffer();
			appendDayName(sb, utcCalendar, true);
			sb.append(", ");
			sb.append(utcCalendar.get(Calendar.DATE));
			sb.append(' ');
			appendMonthName(sb, utcCalendar, true);
			sb.append(' ');
			sb.append(utcCalendar.get(Calendar.YEAR));
			sb.append(' ');
			sb.append(DateNames.formatTime(utcCalendar));
			sb.append(" GMT");
			return new StringValue(sb.toString());
		}
		// Full day and month names from DateNames in the form '<Day>, <Month> <date>, <year>'.
		if ("toLocaleDateString".equals(methodName)) {
			StringBuffer sb = new StringBuffer();
			appendDayName(sb, calendar, false);
			sb.append(", ");
			appendMonthName(sb, calendar, false);
			sb.append(' ');
			sb.append(calendar.get(Calendar.DATE));
			sb.append(", ");
			sb.append(calendar.get(Calendar.YEAR));
			return new StringValue(sb.toString());
		}
		if ("toLocaleTimeString".equals(methodName)) return new StringValue(DateNames.formatTime(calendar));
		// The toDateString layout followed by the local time and the default zone's ID.
		if ("toLocaleString".equals(methodName)) {
			StringBuffer sb = new StringBuffer();
			appendDayName(sb, calendar, true);
			sb.append(' ');
			appendMonthName(sb, calendar, true);
			sb.append(' ');
			sb.append(calendar.get(Calendar.DATE));
			sb.append(' ');
			sb.append(calendar.get(Calendar.YEAR));
			sb.append(' ');
			sb.append(DateNames.formatTime(calendar));
			sb.append(' ');
			sb.append(TimeZone.getDefault().getID());
			return new StringValue(sb.toString());
		}
		if ("toTimeString".equals(methodName)) {
			StringBuffer sb = new StringBuffer();
			sb.append(DateNames.formatTime(calendar));
			sb.append(' ');
			sb.append(TimeZone.getDefault().getID());
			return new StringValue(sb.toString());
		}
		// On success this returns a new DateObject, not a number. A missing argument or a
		// malformed string gives NaN, and bad digits are included because NumberFormatException is
		// an IllegalArgumentException.
		if ("parse".equals(methodName)) {
			if (arguments != null && arguments.length > 0) {
				try {
					Date d = parseDate(arguments[0].toStringValue());
					return new DateObject(d.getTime());
				} catch(IllegalArgumentException e) {}
			}
			return ScriptValue.nanValue;
		}
		// Any other name falls back to a stored ScriptFunction property called with this object;
		// if there is none, script error code 14 is thrown.
		if (((v = super.properties.get(methodName)) != null) && (v instanceof ScriptFunction)) return ((ScriptFunction)v).invoke(arguments, this);
		throw new ScriptException((short) 14, methodName + ": " + ScriptException.messageFor(14));
	}

	// Parses "Mon dd yyyy [hh:mm:ss]"
	private static Date parseDate(String s) {
		// Needs at least three space-separated tokens (month name, day, year); tokens after the
		// fourth are ignored.
		String[] arr = StringUtil.split(s, ' ');
		if (arr.length >= 3) {
			// A first token not found in MONTH_NAMES becomes January instead of an error.
			int j = ArrayUtils.indexOf(arr[0], MONTH_NAMES);
			if (j == -1) j = 0;
			// Starts from the current local time and clears the time fields, so a string with no
			// time part means local midnight.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.set(Calendar.MONTH, j);
			calendar.set(Calendar.DATE, Integer.parseInt(arr[1]));
			calendar.set(Calendar.YEAR, Integer.parseInt(arr[2]));
			// The fourth token must split on ':' into at least three parts; for example '10:20:30'
			// sets 10 h 20 min 30 s, and milliseconds stay 0.
			if (arr.length >= 4) {
				String ss[] = StringUtil.split(arr[3], ":");
				if (ss.length < 3) throw new IllegalArgumentException("Invalid date format");
				calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(ss[0]));
				calendar.set(Calendar.MINUTE, Integer.parseInt(ss[1]));
				calendar.set(Calendar.SECOND, Integer.parseInt(ss[2]));
			}
			return calendar.getTime();
		}
		throw new IllegalArgumentException("Invalid date format");
	}

	/**
	 * Truncates the first argument to int with a cast, sets that single field on c and replaces
	 * date with the calendar's new instant; a missing, empty or NaN argument throws instead.
	 */
	private void setField(String methodName, ScriptValue[] arr, Calendar c, int field) throws ScriptException {
		if (arr != null && arr.length != 0 && !Double.isNaN(arr[0].toNumber())) {
			c.set(field, (int)arr[0].toNumber());
			this.date = c.getTime();
		} else {
			throw new ScriptException(methodName + " : argument not optional.");
		}
	}

	/**
	 * Returns every argument but the first, so each setter in a chain reads its own value at index
	 * 0. It is only reached after setField has accepted arr[0], so arr holds at least one element,
	 * and a one-element array yields an empty one.
	 */
	private static ScriptValue[] shiftArguments(ScriptValue[] arr) {
		ScriptValue[] rest = new ScriptValue[arr.length - 1];
		System.arraycopy(arr, 1, rest, 0, arr.length - 1);
		return rest;
	}

	/**
	 * Calendar's DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; the full name comes from
	 * DateNames.dayName with the same index.
	 */
	private static void appendDayName(StringBuffer sb, Calendar c, boolean abbreviated) {
		int d = c.get(Calendar.DAY_OF_WEEK);
		String s;
		if (abbreviated) {
			switch (d) {
				case 1: { s = "Sun"; break; }
				case 2: { s = "Mon"; break; }
				case 3: { s = "Tue"; break; }
				case 4: { s = "Wed"; break; }
				case 5: { s = "Thu"; break; }
				case 6: { s = "Fri"; break; }
				case 7: { s = "Sat"; break; }
				default: s = null; break;
			}
		}
		else s = DateNames.dayName(d);
		sb.append(s);
	}

	/**
	 * MONTH runs from 0 for January to 11 for December; the full name comes from
	 * DateNames.monthName with that index.
	 */
	private static void appendMonthName(StringBuffer sb, Calendar c, boolean abbreviated) {
		int m = c.get(Calendar.MONTH);
		String s;
		if (abbreviated) {
			switch (m) {
				case 0: { s = "Jan"; break; }
				case 1: { s = "Feb"; break; }
				case 2: { s = "Mar"; break; }
				case 3: { s = "Apr"; break; }
				case 4: { s = "May"; break; }
				case 5: { s = "Jun"; break; }
				case 6: { s = "Jul"; break; }
				case 7: { s = "Aug"; break; }
				case 8: { s = "Sep"; break; }
				case 9: { s = "Oct"; break; }
				case 10: { s = "Nov"; break; }
				case 11: { s = "Dec"; break; }
				default: s = null; break;
			}
		}
		else s = DateNames.monthName(m);
		sb.append(s);
	}

	/**
	 * Maps Calendar's Sunday-first 1..7 to script 0..6, so 4 (Wednesday) becomes 3; any other
	 * value gives 0.
	 */
	private static int toDayIndex(int id) {
		switch (id) {
			case 1:
				return 0;
			case 2: {
				return 1;
			}
			case 3: {
				return 2;
			}
			case 4: {
				return 3;
			}
			case 5: {
				return 4;
			}
			case 6: {
				return 5;
			}
			case 7: {
				return 6;
			}
		}
		return 0;
	}

	public final String toString() {
		return this.date.toString();
	}

	/**
	 * Equal only to another DateObject with an equal date, or when both dates are null; stored
	 * properties are not compared.
	 */
	public final boolean equals(Object o) {
		if (!(o instanceof DateObject)) return false;
		DateObject o2 = (DateObject)o;
		if ((o2.date == null && this.date != null) || (o2.date != null && !o2.date.equals(this.date))) return false;
		return true;
	}

	static {
		// Fills METHOD_NAMES once when the class loads; hasProperty only asks whether a name is
		// present, so the order carries no meaning.
		final String[] methodNames = new String[18];
		methodNames[0] = "getDate";
		methodNames[1] = "getDay";
		methodNames[2] = "getFullYear";
		methodNames[3] = "getHours";
		methodNames[4] = "getMilliseconds";
		methodNames[5] = "getMonth";
		methodNames[6] = "getSeconds";
		methodNames[7] = "getTime";
		methodNames[8] = "getYear";
		methodNames[9] = "setDate";
		methodNames[10] = "setFullYear";
		methodNames[11] = "setHours";
		methodNames[12] = "setMilliseconds";
		methodNames[13] = "setMonth";
		methodNames[14] = "setSeconds";
		methodNames[15] = "setTime";
		methodNames[16] = "setYear";
		methodNames[17] = "getTimezoneOffset";
		METHOD_NAMES = methodNames;
	}
}
