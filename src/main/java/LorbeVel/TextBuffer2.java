package LorbeVel;

/**
 * The text buffer of the SharePoint list and library readers: TextBuffer3, with the names those
 * readers use for a few of its edits.
 */
class TextBuffer2 extends TextBuffer3 {
	TextBuffer2() {
	}

	TextBuffer2(String text) {
		super(text);
	}

	/** Drops the first n characters. */
	void dropPrefix(int n) {
		removePrefix(n);
	}

	int indexOfCharFrom(char c, int from) {
		return indexOf(c, from);
	}

	/** Appends s percent-encoded as one URL component ("/" is encoded too). */
	void appendUrlEncoded(String s) {
		append(StringUtils.urlEncode(s));
	}

	/** Appends s percent-encoded as a URL path ("/" stays). */
	void appendEncodedPath(String s) {
		appendEncoded(s);
	}

	/** Whether the text is s, with regard to case. */
	boolean contentEquals(String s) {
		return equalsString(s);
	}

	/** Appends s escaped for an XML attribute or text (&amp; &lt; &gt; &quot; &apos;). */
	void appendEscaped(String s) {
		if (s == null) {
			return;
		}
		append(s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;"));
	}
}
