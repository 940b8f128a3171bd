package LorbeVel;

import java.util.Vector;

/**
 * This class is used to parse and check the HTTP Header.
 * 
 */
class HttpHeaders {
	private String rawText = "";
	private Vector headers = new Vector();

	private static boolean isSpaceOrTab(char c) {
		return c == ' ' || c == '\t';
	}

	/** Default constructor does nothing. */
	HttpHeaders() {
	}

	/**
	 * Constructor parses a set of headers.
	 * 
	 * @param text
	 *            A String which holds the HTTP headers.
	 * @see #setRawText
	 */
	HttpHeaders(String text) {
		setRawText(text);
		parse();
	}

	/**
	 * Sets the text that may be parsed into headers.
	 * 
	 * @param text
	 *            A String which holds the HTTP headers.
	 */
	public void setRawText(String text) {
		rawText = text;
	}

	/**
	 * Returns the number of headers that have been found through the parse()
	 * methods.
	 * 
	 * @return The number of headers found in a given set of header text.
	 */
	public int size() {
		return headers.size();
	}

	/**
	 * Returns the header name at the <code>index</code> position.
	 * 
	 * @param index
	 *            The index of the header that is to be returned.
	 */
	public String getName(int index) {
		return ((ResponseHeader) headers.elementAt(index)).getName();
	}

	/**
	 * Returns the header value at the <code>index</code> position.
	 * 
	 * @param index
	 *            The index of the header value that is to be returned.
	 */
	public String getValue(int index) {
		return ((ResponseHeader) headers.elementAt(index)).getValue();
	}

	/**
	 * Parses a set of headers.
	 */
	public void parse() {
		parseInto(headers, rawText);
	}

	/**
	 * Gets the name of a header out of a set of HTTP headers.
	 * 
	 * @param text
	 *            The String representation of a set of HTTP headers.
	 */
	static String headerNameOf(String text) {
		if (text == null || text.length() == 0 || isSpaceOrTab(text.charAt(0)))
			return "";

		int p = text.indexOf(':');
		if (p == -1)
			p = text.length();
		return text.substring(0, p);
	}

	/**
	 * Gets the value of a header out of a set of HTTP headers.
	 * 
	 * @param text
	 *            The String representation of a set of HTTP headers.
	 */
	static String headerValueOf(String text) {
		if (text == null || text.length() == 0 || isSpaceOrTab(text.charAt(0)))
			return text.substring(0);

		// ": " is preferred so one space after the colon is dropped; "A:b" gives "b", "A: b" gives
		// "b".
		int colon = text.indexOf(": ");
		if (colon != -1)
			return text.substring(colon + 2);

		colon = text.indexOf(':');
		if (colon == -1)
			return "";
		return (text.substring(colon + 1));
	}

	/**
	 * Parses a set of headers into a Vector of ResponseHeader instances.
	 * 
	 * @param headers
	 *            A Vector instance to receive the parsed headers.
	 * @param text
	 *            The String representation of a set of HTTP headers.
	 */
	public static void parseInto(Vector headers, String text) {
		parseInto(headers, text, null);
	}

	/**
	 * Parses a set of headers into a Vector of ResponseHeader instances.
	 * 
	 * @param headers
	 *            A Vector instance to receive the parsed headers.
	 * @param text
	 *            The String representation of a set of HTTP headers.
	 * @param errorMessage
	 *            A String array. If there is an error in the parse, the first
	 *            element will be set to an error message. Parsing will
	 *            continue. A parse error occurs whenever a header contains no
	 *            colon character.
	 */
	public static void parseInto(Vector headers, String text,
			String[] errorMessage) {
		headers.clear();
		if (text == null || text.length() == 0)
			return;

		int p = 0;
		// A CRLF followed by a space or tab continues the line, and that CRLF is kept in the
		// joined line.
		while (p < text.length()) {
			// Read a line, joining folded continuation lines.
			String line = "";
			while (p < text.length()) {
				int lineEnd = text.indexOf("\r\n", p);
				if (lineEnd == -1) {
					line += text.substring(p);
					p = text.length();
					break;
				}

				line += text.substring(p, lineEnd);
				p = lineEnd + 2;
				if (p == text.length() || !isSpaceOrTab(text.charAt(p)))
					break;
				line += "\r\n";
			}

			// Empty lines, such as the blank line ending headers, are skipped.
			if (line.length() == 0)
				continue;

			// Find the first colon outside quotes.
			int i = 0;
			boolean quoted = false;
			// Colons inside double quotes do not split name from value.
			for (; i < line.length(); i++) {
				char c = line.charAt(i);
				if (c == '"')
					quoted = !quoted;
				if (c == ':' && !quoted)
					break;
			}
			if (i >= line.length()) {
				// Only the last invalid line is reported; parsing goes on.
				if (errorMessage != null)
					errorMessage[0] = "Invalid header line '" + line + "'.";
				continue;
			}

			String name = line.substring(0, i++).trim();
			while (i < line.length() && isSpaceOrTab(line.charAt(i)))
				++i;
			String value = line.substring(i).trim();

			// An empty name is taken as folding onto the previous header; with no previous header
			// lastElement throws.
			if (name.length() == 0) // Folding line.
				((ResponseHeader) headers.lastElement()).appendValue(value);
			else
				headers.addElement(new ResponseHeader(name, value));
		}
	}

	/**
	 * Formats a vector of ResponseHeader instances to a String in HTTP format.
	 * 
	 * @param headers
	 *            A Vector of ResponseHeader instances.
	 */
	public static String format(Vector headers) {
		String text = "";
		for (int i = 0; i < headers.size(); ++i) {
			ResponseHeader h = (ResponseHeader) headers.elementAt(i);
			// Nameless headers are written as value-only lines starting with a space.
			if (h.getName().length() > 0)
				text += h.getName() + ":";
			text += " " + h.getValue() + "\r\n";
		}
		return text;
	}

	/**
	 * Determines whether a vector of ResponseHeader instances contains a given
	 * header.
	 * 
	 * @param headers
	 *            A Vector of ResponseHeader instances.
	 * @param name
	 *            The name of the header that is being searched for.
	 */
	public static boolean containsHeader(Vector headers, String name) {
		for (int i = 0; i < headers.size(); ++i)
			if (((ResponseHeader) headers.elementAt(i)).isNamed(name))
				return true;
		return false;
	}

	/**
	 * Finds a header given its name from a Vector of ResponseHeader instances.
	 * 
	 * @param headers
	 *            A Vector of ResponseHeader instances.
	 * @param name
	 *            The name of the header.
	 */
	public static ResponseHeader findHeader(Vector headers, String name) {
		if (headers == null)
			return null;

		for (int i = 0; i < headers.size(); ++i) {
			ResponseHeader h = (ResponseHeader) headers.elementAt(i);
			if (h.isNamed(name))
				return h;
		}
		return null;
	}

	/**
	 * Gets the value of a header given its name from a Vector of
	 * ResponseHeader instances.
	 * 
	 * @param headers
	 *            A Vector of ResponseHeader instances.
	 * @param name
	 *            The name of the header.
	 */
	public static String getHeaderValue(Vector headers, String name) {
		ResponseHeader hdr = findHeader(headers, name);
		return hdr != null ? hdr.getValue() : "";
	}

	/**
	 * Joins folded header lines.
	 */
	public static String unfold(String text) {
		String result = "";
		int p = 0;
		while (p < text.length()) {
			int lineEnd = text.indexOf("\r\n", p);
			if (lineEnd < 0) {
				result += text.substring(p);
				p = text.length();
				continue;
			}

			result += text.substring(p, lineEnd);
			p = lineEnd + 2;
			// Folded breaks are removed and only real line breaks kept; the space or tab after a
			// fold stays.
			if (p < text.length() && !isSpaceOrTab(text.charAt(p)))
				result += "\r\n";
		}
		return result;
	}
}
