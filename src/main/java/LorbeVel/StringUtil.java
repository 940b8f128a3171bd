package LorbeVel;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Vector;

/**
 * Text and byte helpers of the protocol and crypto code: conversions between text and bytes, hex and
 * Base64, array slices and the text helpers shared with StringUtils.
 */
final class StringUtil {
	private StringUtil() {
	}

	// ---- text ----

	static boolean isEmpty(String s) {
		return StringUtils.isNullOrEmpty(s);
	}

	static boolean isNullOrEmpty(String s) {
		return StringUtils.isNullOrEmpty(s);
	}

	static boolean isBlank(String s) {
		return StringUtils.isBlank(s);
	}

	static boolean isNonBlank(String s) {
		return !StringUtils.isBlank(s);
	}

	static boolean equalsIgnoreCase(String a, String b) {
		return StringUtils.equalsIgnoreCase(a, b);
	}

	static boolean areEqual(String a, String b) {
		return StringUtils.equalsIgnoreCase(a, b);
	}

	static boolean sameText(String a, String b) {
		return StringUtils.equalsIgnoreCase(a, b);
	}

	static boolean matchesName(String a, String b) {
		return StringUtils.equalsIgnoreCase(a, b);
	}

	static boolean safeEquals(String a, String b) {
		return StringUtils.equalsExact(a, b);
	}

	static boolean contains(String s, String part, boolean ignoreCase) {
		return StringUtils.contains(s, part, ignoreCase);
	}

	static boolean contains(String[] values, String value) {
		return StringUtils.contains(values, value);
	}

	static String normalize(String s) {
		return StringUtils.trim(s);
	}

	static String normalizeName(String s) {
		return StringUtils.trim(s);
	}

	/** Line breaks made "\r\n" and the text trimmed. */
	static String normalizeText(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "\r\n").trim();
	}

	static String replace(String s, String find, String with) {
		return StringUtils.replace(s, find, with);
	}

	/** s from start, or empty text when start is past its end. */
	static String substring(String s, int start) {
		if (s == null) {
			return null;
		}
		return start >= s.length() ? "" : s.substring(Math.max(0, start));
	}

	/** s without the given characters at its start and end; null stays null. */
	static String trimChars(String s, char[] chars) {
		if (s == null) {
			return null;
		}
		String set = new String(chars);
		int begin = 0;
		int end = s.length();
		while (begin < end && set.indexOf(s.charAt(begin)) >= 0) {
			begin++;
		}
		while (end > begin && set.indexOf(s.charAt(end - 1)) >= 0) {
			end--;
		}
		return s.substring(begin, end);
	}

	/** s from start to end, both kept within s. */
	static String substring(String s, int start, int end) {
		if (s == null) {
			return null;
		}
		int b = Math.max(0, Math.min(start, s.length()));
		int e = Math.max(b, Math.min(end, s.length()));
		return s.substring(b, e);
	}

	static String substringFrom(String s, int start) {
		return substring(s, start);
	}

	static String[] split(String s, String sep) {
		return StringUtils.split(s, false, sep, false);
	}

	/** Splits s at sep; trim trims the parts. */
	static String[] split(String s, String sep, boolean trim) {
		return StringUtils.split(s, trim, sep, false);
	}

	static String[] split(String s, String sep, boolean trim, boolean removeEmpty) {
		return StringUtils.split(s, trim, sep, removeEmpty);
	}

	static String[] splitTrimmed(String s, String sep, boolean trim, boolean removeEmpty) {
		return StringUtils.split(s, trim, sep, removeEmpty);
	}

	/**
	 * Splits s into name/value pairs: seps[0] separates the pairs and seps[1] a name from its value.
	 * Names go to names and values to values; a pair without a value gets empty text. Parts of fewer
	 * than minLength characters are skipped, and trim trims names and values.
	 */
	static void splitPairs(String s, Vector names, Vector values, int minLength, String[] seps, boolean trim) {
		if (StringUtils.isNullOrEmpty(s)) {
			return;
		}
		for (String pair : StringUtils.split(s, false, seps[0], false)) {
			if (pair.length() < minLength) {
				continue;
			}
			int i = pair.indexOf(seps[1]);
			String name = i < 0 ? pair : pair.substring(0, i);
			String value = i < 0 ? "" : pair.substring(i + seps[1].length());
			names.add(trim ? name.trim() : name);
			values.add(trim ? value.trim() : value);
		}
	}

	static String join(String sep, String[] parts) {
		return StringUtils.join(sep, parts);
	}

	static String join(String[] parts, String sep) {
		return StringUtils.join(sep, parts);
	}

	static String[] toStringArray(Vector<String> v) {
		return v.toArray(new String[0]);
	}

	static boolean parseBoolean(String s, boolean def) {
		return StringUtils.toBoolean(s, def);
	}

	static int toInt(String s, int def) {
		return StringUtils.toInt(s, def);
	}

	static boolean toBoolean(String s, boolean def) {
		return StringUtils.toBoolean(s, def);
	}

	static String coalesce(String a, String b) {
		return StringUtils.defaultIfEmpty(a, b);
	}

	static long parseLong(String s) {
		return Long.parseLong(s.trim());
	}

	static long toLong(String s) {
		return parseLong(s);
	}

	/** len bytes of data from offset read as a big-endian number (the low 8 bytes count). */
	static long toLong(byte[] data, int offset, int len) {
		long v = 0;
		for (int i = offset; i < offset + len; i++) {
			v = (v << 8) | (data[i] & 0xFF);
		}
		return v;
	}

	/** A whole number written in hex digits. */
	static int parseHex(String s) {
		return (int) Long.parseLong(s.trim(), 16);
	}

	/** An index: a whole number, or -1 when s is empty or not a number. */
	static int parseIndex(String s) {
		return StringUtils.toInt(s, -1);
	}

	static String urlDecode(String s) {
		return StringUtils.urlDecode(s);
	}

	/** Undoes the Base64 wrapping of a value; a value that is not Base64 is returned as it is. */
	static String decodeWrapped(String s) {
		if (StringUtils.isBlank(s)) {
			return s;
		}
		try {
			return new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException ex) {
			return s;
		}
	}

	static String stackTraceOf(Throwable t) {
		return StringUtils.getStackTrace(t);
	}

	static boolean fileExists(String path) {
		return StringUtils.fileExists(path);
	}

	static String getFileName(String path) {
		return StringUtils.getFileName(path);
	}

	static String randomId() {
		return StringUtils.randomId();
	}

	static String uniqueId() {
		return StringUtils.newGuid();
	}

	static long currentTimeSeconds() {
		return System.currentTimeMillis() / 1000L;
	}

	// ---- text and bytes ----

	static byte[] toBytes(String s) {
		return StringUtils.getBytes(s, "UTF-8");
	}

	/** The four bytes of i, high byte first. */
	static byte[] toBytes(int i) {
		return new byte[] { (byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i };
	}

	static byte[] toBytes(String s, String charset) {
		return StringUtils.getBytes(s, charset);
	}

	static byte[] getBytes(String s) {
		return toBytes(s);
	}

	static byte[] getBytes(String s, String charset) {
		return StringUtils.getBytes(s, charset);
	}

	static byte[] toBytesUtf8(String s) {
		return toBytes(s);
	}

	static byte[] toUtf8Bytes(String s) {
		return toBytes(s);
	}

	static byte[] utf8Bytes(String s) {
		return toBytes(s);
	}

	static byte[] getTextBytes(String s) {
		return toBytes(s);
	}

	/** UTF-8 bytes of the text. */
	static byte[] encode(String s) {
		return toBytes(s);
	}

	static byte[] encode(String s, String charset) {
		return getBytes(s, charset);
	}

	/** One byte for each character (ISO-8859-1), as protocol headers are written. */
	static byte[] asciiBytes(String s) {
		return s == null ? new byte[0] : s.getBytes(StandardCharsets.ISO_8859_1);
	}

	static byte[] toByteArray(String s) {
		return asciiBytes(s);
	}

	static byte[] toDefaultBytes(String s) {
		return asciiBytes(s);
	}

	/** One character for each byte (ISO-8859-1). */
	static String bytesToString(byte[] data) {
		return data == null ? null : new String(data, StandardCharsets.ISO_8859_1);
	}

	static String toDefaultString(byte[] data) {
		return bytesToString(data);
	}

	static String toText(byte[] data) {
		return bytesToString(data);
	}

	static String fromBytes(byte[] data) {
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	static String decode(byte[] data) {
		return fromBytes(data);
	}

	static String toStringWith(byte[] data, String charset) {
		return StringUtils.decode(data, charset);
	}

	static String decode(byte[] data, String charset) {
		return StringUtils.decode(data, charset);
	}

	static String decodeBytes(byte[] data, String charset) {
		return StringUtils.decode(data, charset);
	}

	static String decode(byte[] data, int offset, int len) {
		return StringUtils.decode(data, offset, len, "UTF-8");
	}

	/** The first len bytes as text in the code page given by its number (0 for UTF-8). */
	static String decodeBytes(byte[] data, int codePage, int len) {
		String charset = "UTF-8";
		if (codePage > 0) {
			try {
				charset = Charset.forName("Cp" + codePage).name();
			} catch (RuntimeException ex) {
				charset = "UTF-8";
			}
		}
		return StringUtils.decode(data, 0, len, charset);
	}

	/** Bytes as text for a log: printable ASCII kept, others written as "\xHH". */
	static String toDisplayString(byte[] data, int offset, int len) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = offset; i < offset + len && i < data.length; i++) {
			int b = data[i] & 0xFF;
			if (b >= 0x20 && b < 0x7F) {
				sb.append((char) b);
			} else {
				sb.append("\\x").append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 0xF, 16));
			}
		}
		return sb.toString();
	}

	/** Whether data holds bytes that are not printable text. */
	static boolean isBinary(byte[] data) {
		if (data == null) {
			return false;
		}
		for (byte b : data) {
			int c = b & 0xFF;
			if (c < 0x20 && c != '\r' && c != '\n' && c != '\t') {
				return true;
			}
			if (c == 0x7F) {
				return true;
			}
		}
		return false;
	}

	// ---- hex and Base64 ----

	static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	/** value in hex, padded to bytes bytes (two digits each); upper-case when upper is true. */
	static String toHex(int value, int bytes, boolean upper) {
		String h = Integer.toHexString(value);
		StringBuilder sb = new StringBuilder();
		for (int i = h.length(); i < bytes * 2; i++) {
			sb.append('0');
		}
		sb.append(h);
		return upper ? sb.toString().toUpperCase(Locale.ROOT) : sb.toString();
	}

	/** Two hex digits for a byte value. */
	static String toHexString(int value) {
		return toHex(value, 1, true);
	}

	static byte[] fromHex(String s) {
		String h = s.trim();
		if (h.startsWith("0x") || h.startsWith("0X")) {
			h = h.substring(2);
		}
		if (h.length() % 2 != 0) {
			h = "0" + h;
		}
		byte[] out = new byte[h.length() / 2];
		for (int i = 0; i < out.length; i++) {
			out[i] = (byte) Integer.parseInt(h.substring(i * 2, i * 2 + 2), 16);
		}
		return out;
	}

	static String toBase64(byte[] data) {
		return StringUtils.encodeBase64(data);
	}

	static byte[] fromBase64(String s) {
		return StringUtils.decodeBase64(s);
	}

	static byte[] base64Decode(String s) {
		return StringUtils.decodeBase64(s);
	}

	/** Decodes Base64 text given as its (ASCII) bytes. */
	static byte[] decodeBase64(byte[] data) {
		return StringUtils.decodeBase64(new String(data, StandardCharsets.ISO_8859_1));
	}

	/** Base64 of data as bytes; wrap breaks the lines after 76 characters. */
	static byte[] base64Encode(byte[] data, boolean wrap) {
		Base64.Encoder enc = wrap ? Base64.getMimeEncoder() : Base64.getEncoder();
		return enc.encode(data);
	}

	static byte[] encode(byte[] data, boolean wrap) {
		return base64Encode(data, wrap);
	}

	static byte[] encodeBase64(byte[] data, int offset, int len, boolean wrap) {
		return base64Encode(Arrays.copyOfRange(data, offset, offset + len), wrap);
	}

	/** Base64 of data as bytes; format 1 breaks the lines (for logs), other formats do not. */
	static byte[] encode(int format, byte[] data) {
		return base64Encode(data, format == 1);
	}

	/** A PEM block: "-----BEGIN label-----", Base64 lines of 64 characters, "-----END label-----". */
	static String toPem(byte[] data, String label) {
		StringBuilder sb = new StringBuilder();
		sb.append("-----BEGIN ").append(label).append("-----\r\n");
		String b64 = toBase64(data);
		for (int i = 0; i < b64.length(); i += 64) {
			sb.append(b64, i, Math.min(b64.length(), i + 64)).append("\r\n");
		}
		sb.append("-----END ").append(label).append("-----\r\n");
		return sb.toString();
	}

	/** The bytes of the first PEM block in s (or of s itself when it is plain Base64). */
	static byte[] fromPem(String s) {
		String t = s.trim();
		int b = t.indexOf("-----BEGIN");
		if (b >= 0) {
			int start = t.indexOf("-----", b + 10);
			int end = t.indexOf("-----END", start + 5);
			t = t.substring(start + 5, end < 0 ? t.length() : end);
		}
		return StringUtils.decodeBase64(t);
	}

	/**
	 * A key or certificate as text: format 4 gives the SSH2 form ("---- BEGIN label ----"), any other
	 * format the PEM form.
	 */
	static String encodeKeyBlock(byte[] data, String label, int format) {
		if (format != 4) {
			return toPem(data, label);
		}
		StringBuilder sb = new StringBuilder();
		sb.append("---- BEGIN ").append(label).append(" ----\r\n");
		String b64 = toBase64(data);
		for (int i = 0; i < b64.length(); i += 70) {
			sb.append(b64, i, Math.min(b64.length(), i + 70)).append("\r\n");
		}
		sb.append("---- END ").append(label).append(" ----\r\n");
		return sb.toString();
	}

	// ---- byte arrays ----

	static boolean bytesEqual(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	static byte[] copy(byte[] data) {
		return data == null ? null : data.clone();
	}

	static byte[] cloneBytes(byte[] data) {
		return copy(data);
	}

	/** len bytes of data from offset. */
	static byte[] copyRange(byte[] data, int offset, int len) {
		return Arrays.copyOfRange(data, offset, offset + len);
	}

	static byte[] copyOf(byte[] data, int offset, int len) {
		return copyRange(data, offset, len);
	}

	static byte[] subArray(byte[] data, int offset, int len) {
		return copyRange(data, offset, len);
	}

	static byte[] slice(byte[] data, int offset, int len) {
		return copyRange(data, offset, len);
	}

	/** data made exactly n bytes long: cut, or padded with zeros. */
	static byte[] fit(int n, byte[] data) {
		return Arrays.copyOf(data, Math.max(0, n));
	}

	/** Reverses the bytes in place. */
	static void reverse(byte[] data) {
		for (int i = 0, j = data.length - 1; i < j; i++, j--) {
			byte t = data[i];
			data[i] = data[j];
			data[j] = t;
		}
	}

	/** Writes the low len bytes of value big-endian into dest at offset. */
	static void writeLong(long value, byte[] dest, int offset, int len) {
		for (int i = len - 1; i >= 0; i--) {
			dest[offset + i] = (byte) value;
			value >>>= 8;
		}
	}
}
