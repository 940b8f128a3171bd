package LorbeVel;

/**
 * Specifies the schema change action to perform on a table.
 */
public enum TableChangeType {
	/**
	 * Schema change kinds for a table.
	 */
	ADD_COLUMN,
	ALTER_COLUMN,
	DROP_COLUMN,
	RENAME_COLUMN,
	RENAME_TABLE,
	ADD_FOREIGN_KEY,
	DROP_CONSTRAINT,
	ADD_CONSTRAINT
}
