package com.elvatix.qexpress.tools;

import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Tools {

	/** The value as text, "" for null. */
	public static String formatString(Object o) {
		return o == null ? "" : o.toString();
	}

	/** Unix seconds as "yyyy-MM-dd HH:mm". */
	public static String TimeToStr(String seconds) {
		return format(seconds, "yyyy-MM-dd HH:mm");
	}

	/** Start of a booked window, from Unix seconds. */
	public static String SubTime(String seconds) {
		return format(seconds, "yyyy-MM-dd HH:mm");
	}

	/** End of a booked window, from Unix seconds: the time of day only. */
	public static String SubTime2(String seconds) {
		return format(seconds, "HH:mm");
	}

	private static String format(String seconds, String pattern) {
		try {
			// Uses the device's time zone and locale. Text that isn't a number comes back
			// unchanged, but null is not caught.
			return new SimpleDateFormat(pattern).format(new Date(Long.parseLong(seconds.trim()) * 1000L));
		} catch (NumberFormatException e) {
			return seconds;
		}
	}

	public static boolean isNull(TextView view) {
		return isNull(view.getText().toString());
	}

	public static boolean isNull(String s) {
		// Whitespace-only text counts as empty.
		return s == null || "".equals(s.trim());
	}

	/** The current hour and minute, without leading zeros. */
	public static String[] toTime() {
		Calendar c = Calendar.getInstance();
		return new String[] { String.valueOf(c.get(Calendar.HOUR_OF_DAY)),
				String.valueOf(c.get(Calendar.MINUTE)) };
	}

	/** "yyyy-MM-dd H:mm" as Unix seconds text. */
	public static String getStringToGetTime(String time) {
		return String.valueOf(getStringTimeToLong(time));
	}

	/** "yyyy-MM-dd H:mm" as Unix seconds, 0 when it can't be read. */
	public static long getStringTimeToLong(String time) {
		try {
			// H takes one or two digits, so "9:05" and "09:05" both parse. The parse is lenient,
			// so "25:00" rolls into the next day.
			return new SimpleDateFormat("yyyy-MM-dd H:mm").parse(time.trim()).getTime() / 1000L;
		} catch (ParseException e) {
			// Returning 0 here makes getStringToGetTime return "0".
			return 0;
		}
	}
}
