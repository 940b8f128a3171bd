package LorbeVel;

/**
 * A single value the engine evaluates, compares and stores (a field of a row, a key or an
 * aggregate state), with its JDBC type code.
 */
public interface Row {
	Object getValue();

	boolean isNull();

	/** The value as stored, before any formatting. */
	default Object getRawValue() {
		return getValue();
	}

	/** The JDBC type code of the value; -99 when it is not known. */
	default int getTypeCode() {
		return -99;
	}

	default int getDefaultType() {
		return getTypeCode();
	}

	/** The position of the value; -99 when it has none. */
	default int getIndex() {
		return -99;
	}

	/** True when there is no value to compare, as for SQL NULL. */
	default boolean isEmpty() {
		return isNull();
	}

	/** True once every part of the value is known. */
	default boolean isComplete() {
		return true;
	}

	/** True for the marker that ends a stream of values. */
	default boolean isEnd() {
		return false;
	}

	/**
	 * Orders this value against another: nulls first, then by natural order of comparable values,
	 * else by text.
	 */
	default int compareKey(Row other, QueryContext3 context) {
		Object a = isNull() ? null : getValue();
		Object b = other == null || other.isNull() ? null : other.getValue();
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}

	default int compare(Row other, QueryContext3 context) {
		return compareKey(other, context);
	}

	default int compareTo(Row other, QueryContext3 context) {
		return compareKey(other, context);
	}

	default int compareValue(Row other, QueryContext3 context) {
		return compareKey(other, context);
	}
}
