package LorbeVel;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

/**
 * Text helpers of the EDI code: tag and value tests, names of elements and the errors for bad
 * elements, components and values.
 */
final class Strings {
	private Strings() {
	}

	static boolean isEmpty(String s) {
		return StringUtils.isNullOrEmpty(s);
	}

	static boolean equal(String a, String b) {
		return StringUtils.equalsExact(a, b);
	}

	static boolean isEqual(String a, String b) {
		return StringUtils.equalsExact(a, b);
	}

	static boolean equalsIgnoreCase(String a, String b) {
		return StringUtils.equalsIgnoreCase(a, b);
	}

	/** Segment tags compare without regard to case. */
	static boolean tagEquals(String a, String b) {
		return StringUtils.equalsIgnoreCase(a, b);
	}

	/** Element names compare without regard to case, like tags. */
	static boolean isSame(String a, String b) {
		return tagEquals(a, b);
	}

	/** Whether s is made of digits only (and not empty). */
	static boolean isNumeric(String s) {
		return StringUtils.isDigits(s);
	}

	static int toInt(String s) {
		return StringUtils.toInt(s, 0);
	}

	static boolean fileExists(String path) {
		return StringUtils.fileExists(path);
	}

	/** Clears or cuts a buffer to length. */
	static void setLength(StringBuilder sb, int length) {
		sb.setLength(Math.max(0, length));
	}

	/** The name of an element: the segment tag and the two-digit position, as "N102". */
	static String buildName(String tag, int position) {
		return tag + (position < 10 ? "0" : "") + position;
	}

	/** Whether value is a date written in format (as "yyMMdd"). */
	static boolean isDate(String value, String format) {
		if (value == null || value.length() != format.length() || !isNumeric(value)) {
			return false;
		}
		SimpleDateFormat f = new SimpleDateFormat(format);
		f.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		return f.parse(value, pos) != null && pos.getIndex() == value.length();
	}

	static boolean matchesFormat(String value, String format) {
		return isDate(value, format);
	}

	/** A version as a number: "00401" or "004010" give 401; the digits after the third are dropped. */
	static int toVersionNumber(String version) {
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < version.length(); i++) {
			if (Character.isDigit(version.charAt(i))) {
				digits.append(version.charAt(i));
			}
		}
		String d = digits.toString();
		if (d.length() > 5) {
			d = d.substring(0, 5);
		}
		if (d.length() == 0) {
			return 0;
		}
		int v = Integer.parseInt(d);
		return d.length() == 5 ? v : v;
	}

	/** A name that may be used as an XML element name. */
	static String toXmlName(String name) {
		if (StringUtils.isNullOrEmpty(name)) {
			return "_";
		}
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			boolean ok = Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
			sb.append(ok ? c : '_');
		}
		if (!Character.isLetter(sb.charAt(0)) && sb.charAt(0) != '_') {
			sb.insert(0, '_');
		}
		return sb.toString();
	}

	static ParseException elementError(String segment, int element) {
		return new ParseException(1010, "Invalid element " + buildName(segment, element) + ": the segment has no such element.");
	}

	static ParseException componentError(String segment, int element) {
		return new ParseException(1011, "Invalid element " + buildName(segment, element) + ": the element is not a composite.");
	}

	static ParseException valueError(String segment, int element) {
		return new ParseException(1012, "Invalid value for element " + buildName(segment, element) + ".");
	}

	static ParseException indexError(String text, int index) {
		return new ParseException(1013, "Index " + index + " is out of range in [" + text + "].");
	}

	static ParseException invalidElement(String segment, String element) {
		return new ParseException(1016, "Invalid segment " + segment + ": invalid " + element + ".");
	}

	static boolean isNullOrEmpty(String s) {
		return isEmpty(s);
	}

	static boolean textEquals(String a, String b) {
		return tagEquals(a, b);
	}

	/** A writer call made in the wrong state (no interchange, transaction or segment open). */
	static SshException invalidState(String message) {
		return new SshException(1010, message);
	}

	/** A segment or element the schema does not define. */
	static SshException notFound(String name) {
		return new SshException(1010, "The schema has no definition for " + name + ".");
	}

	static SshException ioError(java.io.IOException e) {
		return new SshException(306, "An I/O exception has occurred: " + SshException.describe(e));
	}

	/** Compares two texts with regard to case; 0 when equal. */
	static int compareText(String a, String b) {
		return StringUtils.compare(a, b, true);
	}
}
