package LorbeVel;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Collects text and gives it back as text or as bytes in a chosen encoding; also cuts path texts
 * and encodes names. A buffer made for path hashing keeps the hashing algorithm and mode it was made
 * with.
 */
class TextBuffer {
	private final StringBuilder text = new StringBuilder();
	private Charset charset = StandardCharsets.UTF_8;
	private final int hashAlgorithm;
	private final int hashMode;

	TextBuffer() {
		this(0, 0);
	}

	TextBuffer(int hashAlgorithm, int hashMode) {
		this.hashAlgorithm = hashAlgorithm;
		this.hashMode = hashMode;
	}

	int getHashAlgorithm() {
		return hashAlgorithm;
	}

	int getHashMode() {
		return hashMode;
	}

	/** Sets the encoding used for the bytes ("UTF8" and "UTF-8" both name UTF-8). */
	void setEncoding(String encoding) {
		this.charset = Charset.forName(StringUtils.normalizeCharsetName("UTF8".equalsIgnoreCase(encoding) ? "UTF-8" : encoding));
	}

	void write(String s) {
		if (s != null) {
			text.append(s);
		}
	}

	void append(String s) {
		write(s);
	}

	String getText() {
		return text.toString();
	}

	String readString() {
		return getText();
	}

	/** The length of the text in bytes of the encoding. */
	int length() {
		return text.toString().getBytes(charset).length;
	}

	/** The encoded bytes from start up to (not including) end. */
	byte[] getBytes(int start, int end) {
		byte[] all = text.toString().getBytes(charset);
		return Arrays.copyOfRange(all, Math.max(0, start), Math.min(end, all.length));
	}

	/** The text of a path buffer. */
	String extract(StringBuilder path) {
		return path.toString();
	}

	/** The text of a path buffer from start on. */
	String extract(StringBuilder path, int start) {
		return start >= path.length() ? "" : path.substring(Math.max(0, start));
	}

	/** The name in the buffer with each character that a name may not hold written as "_xHHHH_". */
	String encode(StringBuilder name) {
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (StringUtils.isNameChar(c) || c == '-' || c == '.') {
				sb.append(c);
			} else {
				sb.append(StringUtils.escapeChar(c));
			}
		}
		return sb.toString();
	}
}
