package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

/**
 * A value of the AMQP 1.0 type system: null, a boolean, an integer, a string, a symbol or binary,
 * or a list or map of values, optionally with a descriptor (a described type such as a
 * performative or an outcome). Frame and outcome classes extend it as described lists whose fields
 * are read and written by index; encode() gives the wire form. The format code says which
 * constructor is written: 0x45 list0, 0xC0 list8, 0xD0 list32, 0xC1 map8, 0xD1 map32, or the type
 * of a primitive.
 */
class BaseStats
{
	private static final int NULL = 0x40, BOOLEAN = 0x56, UINT = 0x70, ULONG = 0x80, INT = 0x71, LONG = 0x81,
			BINARY = 0xA0, STRING = 0xA1, SYMBOL = 0xA3, LIST0 = 0x45, LIST8 = 0xC0, LIST32 = 0xD0, MAP8 = 0xC1,
			MAP32 = 0xD1;

	private int formatCode = NULL;
	private Object value;
	private BaseStats descriptor;
	private final ArrayList<BaseStats> items = new ArrayList<BaseStats>();
	private boolean valid = true;

	public BaseStats()
	{
	}

	private static BaseStats primitive(int formatCode, Object value)
	{
		BaseStats v = new BaseStats();
		v.formatCode = formatCode;
		v.value = value;
		return v;
	}

	/** Empties the value: no descriptor, no fields, format null. */
	public void reset()
	{
		formatCode = NULL;
		value = null;
		descriptor = null;
		items.clear();
		valid = true;
	}

	/** Makes this value a copy of other (nothing when other is null). */
	public void load(BaseStats other)
	{
		if (other == null || other == this)
			return;
		formatCode = other.formatCode;
		value = other.value;
		descriptor = other.descriptor;
		items.clear();
		items.addAll(other.items);
		valid = other.valid;
	}

	// ---- values

	/** A numeric descriptor code (an AMQP ulong). */
	public static BaseStats descriptorFor(long code)
	{
		return fromUnsignedLong(code);
	}

	public static BaseStats wrapCode(long code)
	{
		return descriptorFor(code);
	}

	public static BaseStats typeField(long code)
	{
		return descriptorFor(code);
	}

	public static BaseStats makeTag(long code)
	{
		return descriptorFor(code);
	}

	public static BaseStats fromUnsignedLong(long value)
	{
		return primitive(ULONG, value);
	}

	/** An unsigned int where the value fits one, else a long. */
	public static BaseStats fromLong(long value)
	{
		return value >= 0 && value <= 0xFFFFFFFFL ? primitive(UINT, value) : primitive(LONG, value);
	}

	public static BaseStats wrapLong(long value)
	{
		return fromLong(value);
	}

	public static BaseStats longField(long value)
	{
		return fromLong(value);
	}

	public static BaseStats encodeLong(long value)
	{
		return fromLong(value);
	}

	public static BaseStats fromInt(int value)
	{
		return primitive(INT, (long) value);
	}

	public static BaseStats fromBoolean(boolean value)
	{
		return primitive(BOOLEAN, value);
	}

	public static BaseStats booleanItem(boolean value)
	{
		return fromBoolean(value);
	}

	public static BaseStats wrapBoolean(boolean value)
	{
		return fromBoolean(value);
	}

	public static BaseStats booleanField(boolean value)
	{
		return fromBoolean(value);
	}

	public static BaseStats encodeBoolean(boolean value)
	{
		return fromBoolean(value);
	}

	public static BaseStats fromString(String value)
	{
		return value == null ? null : primitive(STRING, value);
	}

	public static BaseStats encodeString(String value)
	{
		return fromString(value);
	}

	public static boolean longToBoolean(long value)
	{
		return value != 0;
	}

	/** The wire form of a ulong, as a descriptor code is written. */
	public static byte[] toBytes(long code)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		fromUnsignedLong(code).write(out);
		return out.toByteArray();
	}

	public boolean getBoolean()
	{
		return value instanceof Boolean ? (Boolean) value : value instanceof Long && (Long) value != 0;
	}

	public static long getLong(BaseStats v, long defaultValue)
	{
		return v != null && v.value instanceof Long ? (Long) v.value : defaultValue;
	}

	public static long readLong(BaseStats v, long defaultValue)
	{
		return getLong(v, defaultValue);
	}

	public static long asLong(BaseStats v, long defaultValue)
	{
		return getLong(v, defaultValue);
	}

	public static long readUnsignedLong(BaseStats v, long defaultValue)
	{
		return getLong(v, defaultValue);
	}

	public static int readInt(BaseStats v)
	{
		return (int) getLong(v, 0L);
	}

	public static boolean getBoolean(BaseStats v, boolean defaultValue)
	{
		return v != null && v.formatCode != NULL ? v.getBoolean() : defaultValue;
	}

	public static boolean readBoolean(BaseStats v, boolean defaultValue)
	{
		return getBoolean(v, defaultValue);
	}

	public static boolean asBoolean(BaseStats v, boolean defaultValue)
	{
		return getBoolean(v, defaultValue);
	}

	public static String readString(BaseStats v, String defaultValue)
	{
		return v != null && v.value instanceof String ? (String) v.value : defaultValue;
	}

	// ---- descriptor

	public void setDescriptor(BaseStats descriptor)
	{
		this.descriptor = descriptor;
	}

	public void setValue(BaseStats descriptor)
	{
		setDescriptor(descriptor);
	}

	public void setHeader(BaseStats descriptor)
	{
		setDescriptor(descriptor);
	}

	public void setType(BaseStats descriptor)
	{
		setDescriptor(descriptor);
	}

	public void setTag(BaseStats descriptor)
	{
		setDescriptor(descriptor);
	}

	/** Sets the descriptor from its wire form (see toBytes). */
	public void setData(byte[] encodedDescriptor)
	{
		int[] pos = { 0 };
		setDescriptor(read(encodedDescriptor, pos));
	}

	/** The numeric descriptor code, or -1 where the value has none. */
	public long getDescriptorCode()
	{
		return getLong(descriptor, -1L);
	}

	// ---- format code

	public int getFormatCode()
	{
		return formatCode;
	}

	public void setFormatCode(int formatCode)
	{
		this.formatCode = formatCode;
	}

	public void setTag(int formatCode)
	{
		setFormatCode(formatCode);
	}

	public void setFlagBits(int formatCode)
	{
		setFormatCode(formatCode);
	}

	public void setFlags(int formatCode)
	{
		setFormatCode(formatCode);
	}

	public void setCapacity(int formatCode)
	{
		setFormatCode(formatCode);
	}

	public void setTagClass(int formatCode)
	{
		setFormatCode(formatCode);
	}

	/** Whether bit number bit of the format code is set. */
	public boolean isFlagSet(int bit)
	{
		return ((formatCode >> bit) & 1) != 0;
	}

	// ---- fields

	/** The field at index, or null where it is absent. */
	public BaseStats getField(int index)
	{
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	public BaseStats getElement(int index)
	{
		return getField(index);
	}

	public BaseStats getItem(int index)
	{
		return getField(index);
	}

	public BaseStats field(int index)
	{
		return getField(index);
	}

	public BaseStats getValue(int index)
	{
		return getField(index);
	}

	public boolean hasField(int index)
	{
		BaseStats v = getField(index);
		return v != null && v.formatCode != NULL;
	}

	public boolean hasValue(int index)
	{
		return hasField(index);
	}

	/** Sets the field at index; fields before it that are missing become null. */
	public void setField(BaseStats v, int index)
	{
		while (items.size() <= index)
			items.add(null);
		items.set(index, v);
	}

	public void setItem(BaseStats v, int index)
	{
		setField(v, index);
	}

	public void setValue(BaseStats v, int index)
	{
		setField(v, index);
	}

	public void setChoice(BaseStats v, int index)
	{
		setField(v, index);
	}

	// ---- encoding

	/** The wire form of the value: descriptor, constructor and fields. */
	public byte[] encode()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out);
		return out.toByteArray();
	}

	/** The encoded fields (a list's elements or a map's keys and values) without constructor. */
	public byte[] getData()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int count = fieldCount();
		for (int i = 0; i < count; i++) {
			BaseStats v = items.get(i);
			if (v == null)
				out.write(NULL);
			else
				v.write(out);
		}
		return out.toByteArray();
	}

	/** The number of fields written: trailing null fields of a described list are left out. */
	private int fieldCount()
	{
		int count = items.size();
		if (descriptor != null && formatCode != MAP8 && formatCode != MAP32)
			while (count > 0 && (items.get(count - 1) == null || items.get(count - 1).formatCode == NULL))
				count--;
		return count;
	}

	private void write(ByteArrayOutputStream out)
	{
		if (descriptor != null) {
			out.write(0x00);
			if (descriptor.value instanceof Long)
				fromUnsignedLong((Long) descriptor.value).write(out);
			else
				descriptor.write(out);
		}
		switch (formatCode) {
			case LIST0: case LIST8: case LIST32: case MAP8: case MAP32:
				writeCompound(out);
				return;
			case BOOLEAN: case 0x41: case 0x42:
				out.write(getBoolean() ? 0x41 : 0x42);
				return;
			case UINT: case 0x43: case 0x52: {
				long v = (Long) value;
				if (v == 0)
					out.write(0x43);
				else if (v < 256) {
					out.write(0x52);
					out.write((int) v);
				} else {
					out.write(UINT);
					writeInt(out, (int) v);
				}
				return;
			}
			case ULONG: case 0x44: case 0x53: {
				long v = (Long) value;
				if (v == 0)
					out.write(0x44);
				else if (v > 0 && v < 256) {
					out.write(0x53);
					out.write((int) v);
				} else {
					out.write(ULONG);
					writeInt(out, (int) (v >>> 32));
					writeInt(out, (int) v);
				}
				return;
			}
			case INT: case 0x54: {
				long v = (Long) value;
				if (v >= -128 && v <= 127) {
					out.write(0x54);
					out.write((int) v);
				} else {
					out.write(INT);
					writeInt(out, (int) v);
				}
				return;
			}
			case LONG: case 0x55: {
				long v = (Long) value;
				if (v >= -128 && v <= 127) {
					out.write(0x55);
					out.write((int) v);
				} else {
					out.write(LONG);
					writeInt(out, (int) (v >>> 32));
					writeInt(out, (int) v);
				}
				return;
			}
			case STRING: case 0xB1:
				writeVariable(out, ((String) value).getBytes(StandardCharsets.UTF_8), STRING);
				return;
			case SYMBOL: case 0xB3:
				writeVariable(out, ((String) value).getBytes(StandardCharsets.US_ASCII), SYMBOL);
				return;
			case BINARY: case 0xB0:
				writeVariable(out, (byte[]) value, BINARY);
				return;
			default:
				out.write(NULL);
		}
	}

	private void writeCompound(ByteArrayOutputStream out)
	{
		boolean map = formatCode == MAP8 || formatCode == MAP32;
		int count = fieldCount();
		if (!map && count == 0) {
			out.write(LIST0);
			return;
		}
		byte[] body = getData();
		// The one-byte forms are used where size and count fit; otherwise the four-byte forms.
		boolean small = formatCode != LIST32 && formatCode != MAP32 && body.length + 1 <= 255 && count <= 255;
		if (small) {
			out.write(map ? MAP8 : LIST8);
			out.write(body.length + 1);
			out.write(count);
		} else {
			out.write(map ? MAP32 : LIST32);
			writeInt(out, body.length + 4);
			writeInt(out, count);
		}
		out.write(body, 0, body.length);
	}

	private static void writeVariable(ByteArrayOutputStream out, byte[] bytes, int shortCode)
	{
		if (bytes.length <= 255) {
			out.write(shortCode);
			out.write(bytes.length);
		} else {
			out.write(shortCode + 0x10);
			writeInt(out, bytes.length);
		}
		out.write(bytes, 0, bytes.length);
	}

	private static void writeInt(ByteArrayOutputStream out, int v)
	{
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	private static int readInt(byte[] b, int[] pos)
	{
		int v = 0;
		for (int i = 0; i < 4; i++)
			v = (v << 8) | (b[pos[0]++] & 0xFF);
		return v;
	}

	private static byte[] readBytes(byte[] b, int[] pos, int count)
	{
		byte[] bytes = new byte[count];
		System.arraycopy(b, pos[0], bytes, 0, count);
		pos[0] += count;
		return bytes;
	}

	/** Reads one encoded value at pos[0] and moves pos past it. */
	private static BaseStats read(byte[] b, int[] pos)
	{
		int code = b[pos[0]++] & 0xFF;
		if (code == 0x00) {
			BaseStats descriptor = read(b, pos);
			BaseStats v = read(b, pos);
			v.descriptor = descriptor;
			return v;
		}
		switch (code) {
			case 0x40: return primitive(NULL, null);
			case 0x41: return fromBoolean(true);
			case 0x42: return fromBoolean(false);
			case 0x56: return fromBoolean(b[pos[0]++] != 0);
			case 0x43: return primitive(UINT, 0L);
			case 0x52: return primitive(UINT, (long) (b[pos[0]++] & 0xFF));
			case 0x70: return primitive(UINT, readInt(b, pos) & 0xFFFFFFFFL);
			case 0x44: return primitive(ULONG, 0L);
			case 0x53: return primitive(ULONG, (long) (b[pos[0]++] & 0xFF));
			case 0x80: case 0x81: {
				long hi = readInt(b, pos) & 0xFFFFFFFFL;
				long v = (hi << 32) | (readInt(b, pos) & 0xFFFFFFFFL);
				return primitive(code == 0x80 ? ULONG : LONG, v);
			}
			case 0x54: return primitive(INT, (long) b[pos[0]++]);
			case 0x55: return primitive(LONG, (long) b[pos[0]++]);
			case 0x71: return primitive(INT, (long) readInt(b, pos));
			case 0xA0: case 0xA1: case 0xA3: case 0xB0: case 0xB1: case 0xB3: {
				int len = code < 0xB0 ? b[pos[0]++] & 0xFF : readInt(b, pos);
				byte[] bytes = readBytes(b, pos, len);
				int type = code & 0xAF;
				if (type == BINARY)
					return primitive(BINARY, bytes);
				return primitive(type, new String(bytes, type == STRING ? StandardCharsets.UTF_8 : StandardCharsets.US_ASCII));
			}
			case 0x45: return primitive(LIST0, null);
			case 0xC0: case 0xC1: case 0xD0: case 0xD1: {
				boolean small = code < 0xD0;
				if (small)
					pos[0]++;
				else
					readInt(b, pos);
				int count = small ? b[pos[0]++] & 0xFF : readInt(b, pos);
				BaseStats v = primitive(code, null);
				for (int i = 0; i < count; i++)
					v.items.add(read(b, pos));
				return v;
			}
			default:
				throw new IllegalArgumentException("Unsupported AMQP format code 0x" + Integer.toHexString(code) + ".");
		}
	}

	// ---- JSON

	/** Whether the last parseJson succeeded. */
	public boolean isValid()
	{
		return valid;
	}

	/**
	 * Makes this value the AMQP form of the JSON text: an object becomes a map with symbol keys, an
	 * array a list, strings, integers, booleans and null the matching primitives.
	 */
	public void parseJson(String json)
	{
		reset();
		try {
			int[] pos = { 0 };
			BaseStats v = parseJsonValue(json, pos);
			skipSpace(json, pos);
			if (pos[0] != json.length())
				throw new IllegalArgumentException("Text after the JSON value.");
			load(v);
			valid = true;
		} catch (RuntimeException e) {
			reset();
			valid = false;
		}
	}

	private static void skipSpace(String s, int[] pos)
	{
		while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0])))
			pos[0]++;
	}

	private static BaseStats parseJsonValue(String s, int[] pos)
	{
		skipSpace(s, pos);
		char c = s.charAt(pos[0]);
		if (c == '{' || c == '[') {
			boolean object = c == '{';
			BaseStats v = primitive(object ? MAP8 : LIST8, null);
			pos[0]++;
			skipSpace(s, pos);
			char close = object ? '}' : ']';
			if (s.charAt(pos[0]) == close) {
				pos[0]++;
				return v;
			}
			while (true) {
				if (object) {
					skipSpace(s, pos);
					BaseStats key = parseJsonValue(s, pos);
					if (!(key.value instanceof String))
						throw new IllegalArgumentException("Object keys must be strings.");
					v.items.add(primitive(SYMBOL, key.value));
					skipSpace(s, pos);
					if (s.charAt(pos[0]++) != ':')
						throw new IllegalArgumentException("':' expected.");
				}
				v.items.add(parseJsonValue(s, pos));
				skipSpace(s, pos);
				char next = s.charAt(pos[0]++);
				if (next == close)
					return v;
				if (next != ',')
					throw new IllegalArgumentException("',' expected.");
			}
		}
		if (c == '"') {
			StringBuilder sb = new StringBuilder();
			pos[0]++;
			while (true) {
				char ch = s.charAt(pos[0]++);
				if (ch == '"')
					break;
				if (ch == '\\') {
					char e = s.charAt(pos[0]++);
					switch (e) {
						case 'n': sb.append('\n'); break;
						case 't': sb.append('\t'); break;
						case 'r': sb.append('\r'); break;
						case 'b': sb.append('\b'); break;
						case 'f': sb.append('\f'); break;
						case 'u': sb.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16)); pos[0] += 4; break;
						default: sb.append(e);
					}
				} else
					sb.append(ch);
			}
			return primitive(STRING, sb.toString());
		}
		if (s.startsWith("true", pos[0])) {
			pos[0] += 4;
			return fromBoolean(true);
		}
		if (s.startsWith("false", pos[0])) {
			pos[0] += 5;
			return fromBoolean(false);
		}
		if (s.startsWith("null", pos[0])) {
			pos[0] += 4;
			return primitive(NULL, null);
		}
		int start = pos[0];
		while (pos[0] < s.length() && "+-0123456789".indexOf(s.charAt(pos[0])) >= 0)
			pos[0]++;
		if (start == pos[0])
			throw new IllegalArgumentException("Unexpected character '" + c + "'.");
		return primitive(LONG, Long.parseLong(s.substring(start, pos[0])));
	}

	/** The JSON text of the value; pretty puts each member on its own indented line. */
	public String toJson(boolean pretty)
	{
		StringBuilder sb = new StringBuilder();
		appendJson(sb, pretty, "");
		return sb.toString();
	}

	private void appendJson(StringBuilder sb, boolean pretty, String indent)
	{
		boolean map = formatCode == MAP8 || formatCode == MAP32;
		boolean list = formatCode == LIST0 || formatCode == LIST8 || formatCode == LIST32;
		if (map || list) {
			String inner = indent + "  ";
			sb.append(map ? '{' : '[');
			int step = map ? 2 : 1;
			for (int i = 0; i < items.size(); i += step) {
				if (i > 0)
					sb.append(',');
				if (pretty)
					sb.append('\n').append(inner);
				if (map) {
					appendJsonString(sb, String.valueOf(items.get(i).value));
					sb.append(pretty ? ": " : ":");
				}
				BaseStats v = items.get(map ? i + 1 : i);
				if (v == null)
					sb.append("null");
				else
					v.appendJson(sb, pretty, inner);
			}
			if (pretty && !items.isEmpty())
				sb.append('\n').append(indent);
			sb.append(map ? '}' : ']');
		} else if (value instanceof String)
			appendJsonString(sb, (String) value);
		else if (value instanceof byte[])
			appendJsonString(sb, Base64.getEncoder().encodeToString((byte[]) value));
		else
			sb.append(value == null ? "null" : value.toString());
	}

	private static void appendJsonString(StringBuilder sb, String s)
	{
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20)
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
			}
		}
		sb.append('"');
	}
}
