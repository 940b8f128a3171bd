package LorbeVel;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

/**
 * A growable buffer that holds bytes and is read and edited both as bytes and as text (UTF-8).
 * Positions given to the text methods are character positions in the text.
 */
class TextBuffer3 {
	private byte[] data = new byte[0];
	private int len;

	TextBuffer3() {
	}

	TextBuffer3(String text) {
		setText(text);
	}

	// ---- storage ----

	private void ensure(int capacity) {
		if (capacity > data.length) {
			data = Arrays.copyOf(data, Math.max(capacity, data.length * 2 + 16));
		}
	}

	private String text() {
		return new String(data, 0, len, StandardCharsets.UTF_8);
	}

	private void setBytesInternal(byte[] src, int offset, int n) {
		data = new byte[n];
		if (n > 0) {
			System.arraycopy(src, offset, data, 0, n);
		}
		len = n;
	}

	// ---- setting the content ----

	void clear() {
		len = 0;
	}

	void reset() {
		clear();
	}

	/** Overwrites the content with zeros and empties the buffer, for secrets. */
	void wipe() {
		Arrays.fill(data, (byte) 0);
		len = 0;
	}

	void setText(String s) {
		if (s == null) {
			clear();
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		setBytesInternal(b, 0, b.length);
	}

	void set(String s) {
		setText(s);
	}

	void setValue(String s) {
		setText(s);
	}

	void setString(String s) {
		setText(s);
	}

	void assign(String s) {
		setText(s);
	}

	void assign(TextBuffer3 other) {
		copyFrom(other);
	}

	void copyFrom(TextBuffer3 other) {
		if (other == null) {
			clear();
		} else if (other != this) {
			setBytesInternal(other.data, 0, other.len);
		}
	}

	/** A new buffer holding the bytes of src (empty for null). */
	static TextBuffer3 copyOf(TextBuffer3 src) {
		TextBuffer3 dst = new TextBuffer3();
		dst.copyFrom(src);
		return dst;
	}

	/** The first n bytes of src. */
	void set(byte[] src, int n) {
		if (src == null) {
			clear();
		} else {
			setBytesInternal(src, 0, Math.min(n, src.length));
		}
	}

	void copyFrom(byte[] src, int n) {
		set(src, n);
	}

	void setBytes(byte[] src, int n) {
		set(src, n);
	}

	void setBytesLength(byte[] src, int n) {
		set(src, n);
	}

	/** The first n bytes of src (all of src when it is shorter). */
	void setTruncated(byte[] src, int n) {
		set(src, n);
	}

	void setBytes(byte[] src) {
		set(src, src == null ? 0 : src.length);
	}

	void setData(byte[] src) {
		setBytes(src);
	}

	/** Cuts the content to at most n bytes. */
	void setMaxLength(int n) {
		if (len > n) {
			len = Math.max(0, n);
		}
	}

	/** Cuts the content to n bytes. */
	void setLength(int n) {
		setMaxLength(n);
	}

	/** Drops the first n bytes. */
	void truncate(int n) {
		setBytes(bytesFrom(n));
	}

	/** Sets the text to the first n characters of s. */
	void setTextRange(String s, int n) {
		setText(s == null ? null : s.substring(0, Math.min(n, s.length())));
	}

	void setCharAt(int index, char c) {
		StringBuilder sb = new StringBuilder(text());
		sb.setCharAt(index, c);
		setText(sb.toString());
	}

	/** Sets the text formatted with String.format. */
	void format(String pattern, Object... args) {
		setText(String.format(Locale.ROOT, pattern, args));
	}

	void setFormat(String pattern, Object... args) {
		format(pattern, args);
	}

	void setFormatted(String pattern, Object... args) {
		format(pattern, args);
	}

	// ---- appending ----

	void append(byte[] src, int n) {
		if (src == null || n <= 0) {
			return;
		}
		ensure(len + n);
		System.arraycopy(src, 0, data, len, n);
		len += n;
	}

	void append(byte[] src) {
		if (src != null) {
			append(src, src.length);
		}
	}

	void appendBytes(byte[] src) {
		append(src);
	}

	void appendBytes(byte[] src, int n) {
		append(src, n);
	}

	/** Appends the first n characters of s. */
	void appendPrefix(String s, int n) {
		if (s != null) {
			append(s.substring(0, Math.min(n, s.length())));
		}
	}

	void appendBytesLength(byte[] src, int n) {
		append(src, n);
	}

	void append(byte b) {
		ensure(len + 1);
		data[len++] = b;
	}

	void appendByte(byte b) {
		append(b);
	}

	void append(String s) {
		if (s != null) {
			append(s.getBytes(StandardCharsets.UTF_8));
		}
	}

	void add(String s) {
		append(s);
	}

	void append(char c) {
		append(String.valueOf(c));
	}

	void appendChar(char c) {
		append(c);
	}

	/** Appends the number as text. */
	void append(int i) {
		append(Integer.toString(i));
	}

	void appendInt(int i) {
		append(i);
	}

	void appendLong(long l) {
		append(Long.toString(l));
	}

	void append(TextBuffer3 other) {
		if (other != null) {
			append(other.toBytes());
		}
	}

	void appendBuffer(TextBuffer3 other) {
		append(other);
	}

	/** Appends s percent-encoded for a URL path (letters, digits and "-_.~/" stay). */
	void appendEncoded(String s) {
		append(TextUtil.encodeUri(s, false));
	}

	void appendFormat(String pattern, Object... args) {
		append(String.format(Locale.ROOT, pattern, args));
	}

	void appendFormatted(String pattern, Object... args) {
		appendFormat(pattern, args);
	}

	// ---- reading ----

	String getText() {
		return text();
	}

	String get() {
		return text();
	}

	String getValue() {
		return text();
	}

	String getString() {
		return text();
	}

	String asString() {
		return text();
	}

	String asText() {
		return text();
	}

	String toText() {
		return text();
	}

	String contents() {
		return text();
	}

	@Override
	public String toString() {
		return text();
	}

	/** A copy of the content bytes. */
	byte[] getBytes() {
		return Arrays.copyOf(data, len);
	}

	byte[] toBytes() {
		return getBytes();
	}

	byte[] getContent() {
		return getBytes();
	}

	/** The storage array itself; only its first length() bytes are the content. */
	byte[] getBuffer() {
		return data;
	}

	/** The content bytes from offset on. */
	byte[] bytesFrom(int offset) {
		return Arrays.copyOfRange(data, Math.min(offset, len), len);
	}

	byte[] lastBytes(int offset) {
		return bytesFrom(offset);
	}

	byte[] getBytesFrom(int offset) {
		return bytesFrom(offset);
	}

	/** The number of bytes. */
	int length() {
		return len;
	}

	int size() {
		return len;
	}

	int getLength() {
		return len;
	}

	char charAt(int index) {
		return text().charAt(index);
	}

	/** The text as a whole number; 0 when it is not one. */
	int toInt() {
		return StringUtils.toInt(text(), 0);
	}

	int getInt() {
		return toInt();
	}

	int intValue() {
		return toInt();
	}

	/** The text as a whole number; 0 when it is not one. */
	long toLong() {
		return StringUtils.toLong(text(), 0L);
	}

	String substring(int start) {
		return text().substring(start);
	}

	String substringFrom(int start) {
		return substring(start);
	}

	// ---- comparing and searching ----

	boolean contentEquals(byte[] other, int n) {
		if (other == null || n != len || n > other.length) {
			return false;
		}
		for (int i = 0; i < n; i++) {
			if (data[i] != other[i]) {
				return false;
			}
		}
		return true;
	}

	boolean contentEquals(byte[] other) {
		return other != null && contentEquals(other, other.length);
	}

	boolean equalsBytes(byte[] other, int n) {
		return contentEquals(other, n);
	}

	boolean equalsString(String s) {
		return text().equals(s);
	}

	boolean matches(String s) {
		return equalsString(s);
	}

	boolean equalsIgnoreCase(String s) {
		return text().equalsIgnoreCase(s);
	}

	boolean equalsText(String s) {
		return equalsIgnoreCase(s);
	}

	boolean contains(String s) {
		return text().contains(s);
	}

	boolean containsIgnoreCase(String s) {
		return StringUtils.contains(text(), s, true);
	}

	boolean startsWith(String s) {
		return text().startsWith(s);
	}

	boolean endsWith(String s) {
		return text().endsWith(s);
	}

	int indexOf(String s) {
		return text().indexOf(s);
	}

	int indexOf(String s, int from) {
		return text().indexOf(s, from);
	}

	int indexOfFrom(String s, int from) {
		return indexOf(s, from);
	}

	int indexOf(char c) {
		return text().indexOf(c);
	}

	int indexOf(char c, int from) {
		return text().indexOf(c, from);
	}

	int indexOfChar(char c) {
		return indexOf(c);
	}

	int indexOfIgnoreCase(String s) {
		return text().toLowerCase(Locale.ROOT).indexOf(s.toLowerCase(Locale.ROOT));
	}

	int lastIndexOf(String s) {
		return text().lastIndexOf(s);
	}

	int lastIndexOf(char c) {
		return text().lastIndexOf(c);
	}

	int lastIndexOfChar(char c) {
		return lastIndexOf(c);
	}

	// ---- editing the text ----

	/** Drops the first n characters. */
	void deleteFront(int n) {
		String t = text();
		setText(t.substring(Math.max(0, Math.min(n, t.length()))));
	}

	void deleteTo(int index) {
		deleteFront(index);
	}

	void removeBefore(int index) {
		deleteFront(index);
	}

	void removeHead(int n) {
		deleteFront(n);
	}

	void removePrefix(int n) {
		deleteFront(n);
	}

	void removeStart(int n) {
		deleteFront(n);
	}

	/** Keeps the characters from start up to (not including) end. */
	void keepRange(int start, int end) {
		setText(StringUtil.substring(text(), start, end));
	}

	void retain(int start, int end) {
		keepRange(start, end);
	}

	void crop(int start, int end) {
		keepRange(start, end);
	}

	void trim() {
		setText(text().trim());
	}

	void trimWhitespace() {
		trim();
	}

	void strip() {
		trim();
	}

	void normalize() {
		trim();
	}

	/** Drops c from the end, as often as it is there. */
	void trimEnd(char c) {
		String t = text();
		int e = t.length();
		while (e > 0 && t.charAt(e - 1) == c) {
			e--;
		}
		setText(t.substring(0, e));
	}

	void toLowerCase() {
		setText(text().toLowerCase(Locale.ROOT));
	}

	/** Replaces each occurrence of the text find. */
	void replace(String find, String with) {
		setText(StringUtils.replace(text(), find, with));
	}

	void replaceAll(String find, String with) {
		replace(find, with);
	}

	void urlDecode() {
		setText(StringUtils.urlDecode(text()));
	}

	/** Replaces the content with its Base64 text. */
	void encode() {
		setText(Base64.getEncoder().encodeToString(getBytes()));
	}

	/** Replaces Base64 text with the bytes it holds. */
	void decode() {
		setBytes(StringUtils.decodeBase64(text()));
	}
}
