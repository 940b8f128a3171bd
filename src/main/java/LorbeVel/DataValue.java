package LorbeVel;

/**
 * A typed SQL value of a constant expression or a row field.
 */
public class DataValue extends Value {
	private static final DataValue NULL_VALUE = new DataValue(ValueType.NULL, "NULL");
	private static final DataValue TRUE_VALUE = new DataValue(ValueType.BOOLEAN, "TRUE");

	public DataValue(ValueType vt, String value) {
		super(vt, value);
	}

	public DataValue(int type, Object value, DateFormats dateFormat) {
		super(type, value, dateFormat);
	}

	/** The value as stored, without conversion. */
	public Object getRawValue() {
		return getValue();
	}

	public static DataValue nullValue() {
		return NULL_VALUE;
	}

	public static DataValue trueValue() {
		return TRUE_VALUE;
	}
}
