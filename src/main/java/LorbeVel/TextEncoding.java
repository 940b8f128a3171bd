package LorbeVel;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * A text encoding known to the HTTP code, with its number; UTF-8 (number 8) is the default.
 */
final class TextEncoding {
	static final Charset defaultCharset = StandardCharsets.UTF_8;

	private static final TextEncoding[] KNOWN = {
			new TextEncoding(1, StandardCharsets.US_ASCII),
			new TextEncoding(2, StandardCharsets.ISO_8859_1),
			new TextEncoding(3, StandardCharsets.UTF_16),
			new TextEncoding(4, StandardCharsets.UTF_16BE),
			new TextEncoding(5, StandardCharsets.UTF_16LE),
			new TextEncoding(8, StandardCharsets.UTF_8) };

	private final int id;
	private final Charset charset;

	private TextEncoding(int id, Charset charset) {
		this.id = id;
		this.charset = charset;
	}

	int getId() {
		return id;
	}

	Charset getCharset() {
		return charset;
	}

	/**
	 * The encoding a name (or alias, as "utf8" or "latin1") stands for; any other charset Java knows
	 * gets number 0. Null when the name is empty or unknown.
	 */
	static TextEncoding forName(String name) {
		if (StringUtils.isBlank(name)) {
			return null;
		}
		String n = name.trim().toLowerCase(Locale.ROOT);
		if (n.equals("utf8")) {
			n = "utf-8";
		}
		Charset cs;
		try {
			cs = Charset.forName(n);
		} catch (RuntimeException ex) {
			return null;
		}
		for (TextEncoding e : KNOWN) {
			if (e.charset.equals(cs)) {
				return e;
			}
		}
		return new TextEncoding(0, cs);
	}

	/** UTF-8 bytes of the text. */
	static byte[] toBytes(String s) {
		return s == null ? new byte[0] : s.getBytes(defaultCharset);
	}
}
