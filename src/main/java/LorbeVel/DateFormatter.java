package LorbeVel;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A point in time that is written out with SimpleDateFormat patterns; also formats and parses dates
 * with patterns directly.
 */
class DateFormatter {
	private Date date;

	/** The current time. */
	DateFormatter() {
		this.date = new Date();
	}

	DateFormatter(Date date) {
		this.date = date == null ? new Date() : date;
	}

	/** The time written in text in one of the usual forms; the current time when text is empty. */
	DateFormatter(String text) {
		this.date = StringUtils.isBlank(text) ? new Date() : DateTimeValue.parse(text.trim()).toDate();
	}

	/** The time written in value in the pattern format. */
	DateFormatter(String value, String format) {
		Date d = parse(value, new String[] { format }, false);
		if (d == null) {
			throw new IllegalArgumentException("The date [" + value + "] does not match the format [" + format + "].");
		}
		this.date = d;
	}

	/** This time written with the pattern. */
	String format(String pattern) {
		return format(date, pattern);
	}

	/** The offset of the local time zone at this time, as "+hh:mm". */
	String zoneOffset() {
		int minutes = TimeZone.getDefault().getOffset(date.getTime()) / 60000;
		char sign = minutes < 0 ? '-' : '+';
		minutes = Math.abs(minutes);
		return String.format("%c%02d:%02d", sign, minutes / 60, minutes % 60);
	}

	/** Sets this time to seconds after 1970-01-01 UTC. */
	DateFormatter fromSeconds(int seconds) {
		this.date = new Date(seconds * 1000L);
		return this;
	}

	static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/** The current time written with the pattern. */
	static String formatNow(String pattern) {
		return format(new Date(), pattern);
	}

	/**
	 * Parses text with the first of the patterns that reads all of it; utc reads times without a zone
	 * as UTC. Returns null when no pattern fits.
	 */
	static Date parse(String text, String[] patterns, boolean utc) {
		if (text == null) {
			return null;
		}
		String t = text.trim();
		for (String p : patterns) {
			SimpleDateFormat f = new SimpleDateFormat(p);
			f.setLenient(false);
			if (utc) {
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(t, pos);
			if (d != null && pos.getIndex() == t.length()) {
				return d;
			}
		}
		return null;
	}
}
