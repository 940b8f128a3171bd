package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Base64 for the JOSE and MIME code: decoding of standard and URL-safe text (padding optional),
 * URL-safe encoding without padding, decoding of keys, random bytes, and a decoder that reads a
 * stream in chunks.
 */
class Base64Decoder {
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Characters of an incomplete group left over from the last chunk. */
	private final StringBuilder pending = new StringBuilder();

	Base64Decoder() {
	}

	/** Decodes standard or URL-safe Base64 text; whitespace is skipped and padding may be left out. */
	static byte[] decodeText(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '-') {
				sb.append('+');
			} else if (c == '_') {
				sb.append('/');
			} else if (c != '=' && !Character.isWhitespace(c)) {
				sb.append(c);
			}
		}
		int r = sb.length() % 4;
		if (r == 2) {
			sb.append("==");
		} else if (r == 3) {
			sb.append('=');
		}
		return Base64.getDecoder().decode(sb.toString());
	}

	/** Decodes text into output (replacing its content). */
	static void decode(String text, TextBuffer3 output) {
		output.setBytes(decodeText(text == null ? "" : text));
	}

	/** Decodes the first len bytes of data, read as Base64 text, into output. */
	static void decode(byte[] data, int len, TextBuffer3 output) {
		decode(new String(data, 0, len, java.nio.charset.StandardCharsets.ISO_8859_1), output);
	}

	/** Appends the URL-safe Base64 text (no padding) of len bytes of data from offset to output. */
	static void encode(byte[] data, int offset, int len, TextBuffer3 output) {
		byte[] part = java.util.Arrays.copyOfRange(data, offset, offset + len);
		output.append(Base64.getUrlEncoder().withoutPadding().encodeToString(part));
	}

	/**
	 * Encodes len bytes of data from offset: encoding 0 leaves them as they are, 1 gives Base64 text
	 * and 2 hex text (as bytes).
	 */
	static byte[] encode(int encoding, byte[] data, int offset, int len) {
		byte[] part = java.util.Arrays.copyOfRange(data, offset, offset + len);
		switch (encoding) {
		case 1:
			return Base64.getEncoder().encode(part);
		case 2:
			return StringUtil.asciiBytes(StringUtil.toHex(part));
		default:
			return part;
		}
	}

	static boolean fileExists(String path) {
		return StringUtils.fileExists(path);
	}

	/**
	 * Puts the bytes of a key into output: encoding 0 takes the key bytes as they are, 1 decodes
	 * Base64 text and 2 decodes hex text.
	 */
	static void decodeKey(TextBuffer4 key, int encoding, TextBuffer4 output) {
		switch (encoding) {
		case 1:
			output.setBytes(decodeText(key.getText()));
			break;
		case 2:
			output.setBytes(StringUtil.fromHex(key.getText()));
			break;
		default:
			output.setBytes(key.getBytes());
		}
	}

	/** Sets output to len random bytes. */
	static void randomBytes(TextBuffer3 output, int len) {
		byte[] b = new byte[Math.max(0, len)];
		RANDOM.nextBytes(b);
		output.setBytes(b);
	}

	static void fillRandom(TextBuffer3 output, int len) {
		randomBytes(output, len);
	}

	/** Sets output to the first len bytes of data. */
	static void writeTo(byte[] data, int len, TextBuffer3 output) {
		output.set(data, len);
	}

	/** Whether s is Base64 text (standard or URL-safe, whitespace allowed). */
	static boolean isBase64(String s) {
		if (StringUtils.isBlank(s)) {
			return false;
		}
		int n = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				continue;
			}
			boolean ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/'
					|| c == '-' || c == '_' || c == '=';
			if (!ok) {
				return false;
			}
			n++;
		}
		try {
			decodeText(s);
			return n > 0;
		} catch (IllegalArgumentException ex) {
			return false;
		}
	}

	/**
	 * Decodes a chunk of a Base64 stream; characters of a group that the chunk ends in the middle of
	 * are kept for the next call.
	 */
	byte[] decode(byte[] buffer, int offset, int len) {
		for (int i = offset; i < offset + len; i++) {
			char c = (char) (buffer[i] & 0xFF);
			if (!Character.isWhitespace(c)) {
				pending.append(c);
			}
		}
		int usable = pending.length() - pending.length() % 4;
		if (usable == 0) {
			return new byte[0];
		}
		String group = pending.substring(0, usable);
		pending.delete(0, usable);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] d = decodeText(group);
		out.write(d, 0, d.length);
		return out.toByteArray();
	}
}
