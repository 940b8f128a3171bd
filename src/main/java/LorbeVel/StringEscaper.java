package LorbeVel;

/**
 * Escapes a name that is to be put between quote delimiters: each delimiter inside the name is
 * doubled, so "a"b" between double quotes becomes a""b and a]b between [ and ] becomes a]]b.
 */
class StringEscaper {

	private StringEscaper() {
	}

	/** Doubles every occurrence of the opening and the closing delimiter in value. */
	static String escape(String value, String open, String close) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length() + 4);
		for (int i = 0; i < value.length(); i++) {
			String c = String.valueOf(value.charAt(i));
			sb.append(c);
			if (c.equals(close) || (!open.equals("[") && c.equals(open)))
				sb.append(c);
		}
		return sb.toString();
	}
}
