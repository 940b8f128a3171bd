package LorbeVel;

import java.util.Locale;

/**
 * A typed SQL value as held by constant expressions and conditions.
 */
public class Value extends SqlValue {
	private static final Value NULL_VALUE = new Value(ValueType.NULL, "NULL");
	private static final Value TRUE_VALUE = new Value(ValueType.BOOLEAN, "TRUE");
	private static final Value FALSE_VALUE = new Value(ValueType.BOOLEAN, "FALSE");

	public Value(ValueType vt, String value) {
		super(vt, value);
	}

	public Value(ValueType vt, String value, Locale locale) {
		super(vt, value, locale);
	}

	public Value(int type, Object value, DateFormats dateFormat) {
		super(type, value, dateFormat);
	}

	public static Value nullValue() {
		return NULL_VALUE;
	}

	public static Value trueValue() {
		return TRUE_VALUE;
	}

	public static Value falseValue() {
		return FALSE_VALUE;
	}
}
