package LorbeVel;

/**
 * Category of a SQL value.
 */
public enum ValueType {
	NULL,
	STRING,
	NUMBER,
	BOOLEAN,
	DATETIME,
	BINARY,
	UNKNOWN;

	public static ValueType nullValue() {
		return NULL;
	}
}
