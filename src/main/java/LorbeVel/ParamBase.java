package LorbeVel;

/**
 * An AMQP 1.0 described list (BaseStats) under the names its frame and filter classes use: fields
 * set and read by index, a descriptor code, and helpers making the field values.
 */
class ParamBase extends BaseStats {
	private static final int SYMBOL = 0xA3;

	/** A descriptor code (an AMQP ulong). */
	static BaseStats encodeLongId(long code) {
		return descriptorFor(code);
	}

	static BaseStats createId(long code) {
		return descriptorFor(code);
	}

	static BaseStats encodeNumber(long value) {
		return fromLong(value);
	}

	/** A string value that can be given a descriptor of its own. */
	public static ParamBase encodeString(String value) {
		ParamBase v = new ParamBase();
		v.load(fromString(value));
		return v;
	}

	/** An AMQP symbol. */
	static ParamBase encodeLabel(String name) {
		ParamBase v = encodeString(name);
		v.setFormatCode(SYMBOL);
		return v;
	}

	/** The AMQP null. */
	static BaseStats nullValue() {
		return new BaseStats();
	}

	void setType(int formatCode) {
		setFormatCode(formatCode);
	}

	void setId(BaseStats descriptor) {
		setDescriptor(descriptor);
	}

	void setElement(BaseStats value, int index) {
		setField(value, index);
	}

	void setParameter(BaseStats value, int index) {
		setField(value, index);
	}

	BaseStats getParameter(int index) {
		return getField(index);
	}

	int toInt(BaseStats value, int defaultValue) {
		return (int) getLong(value, defaultValue);
	}

	long toLong(BaseStats value, long defaultValue) {
		return getLong(value, defaultValue);
	}
}
