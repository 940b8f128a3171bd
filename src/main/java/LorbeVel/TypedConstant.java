package LorbeVel;

import java.sql.Types;

/**
 * Constant value. setValue goes through the base rejectValue; the rejectValue override does
 * nothing.
 */
public class TypedConstant extends IndexedValue2 {

	public static TypedConstant ONE = new TypedConstant(1, "1");
	public static TypedConstant NULL = new TypedConstant(null, "<null>");

	public static TypedConstant ZERO_INT = new TypedConstant(0, "0", Types.INTEGER, false);
	public static TypedConstant ZERO_LONG = new TypedConstant(0, "0", Types.BIGINT, false);

	private String label;

	public TypedConstant(Object value, String label) {
		// Type -99 is used when no SQL type is given.
		this(value, label, -99, false);
	}

	public TypedConstant(Object value, String label, int type, boolean isBinary) {
		super(value, type, isBinary);
		this.label = label;
	}

	@Override
	public void rejectValue(Object value) {}

	@Override
	public void setValue(Object value) {
		super.rejectValue(value);
	}

	@Override
	public String toString() {
		// A null label prints as the NULL constant's label.
		return label == null ? NULL.toString() : label;
	}

}
