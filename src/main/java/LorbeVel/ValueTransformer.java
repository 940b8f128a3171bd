package LorbeVel;

/**
 * A transformation applied to values or to the tables a statement refers to. Every step has an
 * identity default: values and tables pass unchanged and every table is kept.
 */
interface ValueTransformer {
	default Object transform(Object input, Context2 context) throws Exception {
		return input;
	}

	default TableName transform(TableName tableName, FieldFlag flag) {
		return tableName;
	}

	default boolean isSelectable(TableName tableName, FieldFlag flag) {
		return true;
	}

	default boolean isVisible(TableName tableName, FieldFlag flag) {
		return true;
	}

	default boolean isIncluded(TableName tableName, FieldFlag flag) {
		return true;
	}

	default boolean isMergeable(TableName tableName, FieldFlag flag) {
		return true;
	}
}
