package LorbeVel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A point in time read from text in one of several formats, such as the expiration times of
 * temporary credentials.
 */
class DateTime {
	private final Date date;

	DateTime(Date date) {
		this.date = date;
	}

	/** Unix milliseconds of the time. */
	long getMillis() {
		return this.date.getTime();
	}

	/**
	 * The time the text gives in the first of the formats that reads all of it; read in the local
	 * time zone when local is set, else in UTC.
	 */
	static Date parse(String text, String[] formats, boolean local) {
		for (String format : formats) {
			SimpleDateFormat parser = new SimpleDateFormat(format);
			parser.setLenient(false);
			parser.setTimeZone(local ? TimeZone.getDefault() : TimeZone.getTimeZone("UTC"));
			java.text.ParsePosition position = new java.text.ParsePosition(0);
			Date date = text == null ? null : parser.parse(text.trim(), position);
			if (date != null && position.getIndex() == text.trim().length()) {
				return date;
			}
		}
		throw new ParseException(600, "The date '" + text + "' is not in any of the expected formats.");
	}
}
