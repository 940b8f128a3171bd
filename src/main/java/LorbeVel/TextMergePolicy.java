package LorbeVel;

/**
 * Table-name policy that keeps the namespace only for table-valued functions.
 */
final class TextMergePolicy implements ValueTransformer {

	/**
	 * Excludes join parts.
	 */
	@Override
	public boolean isIncluded(TableName tableName, FieldFlag fieldFlag) {
		return (fieldFlag != FieldFlag.JoinPart);
	}

	/**
	 * Copies prefix, suffix, name and alias; the namespace is kept only for
	 * table-valued functions.
	 */
	@Override
	public TableName transform(TableName tableName, FieldFlag fieldFlag) {
		// Dropping the namespace elsewhere leaves other names qualified only by prefix and suffix.
		if (FieldFlag.TVF == fieldFlag)
			return TableName.builder(tableName.getPrefix(), tableName.getSuffix(), tableName.getName()).setNamespace(tableName.getNamespace()).setAlias(tableName.getAlias()).build();
		else
			return TableName.builder(tableName.getPrefix(), tableName.getSuffix(), tableName.getName()).setAlias(tableName.getAlias()).build();
	}

	/**
	 * Every table name is mergeable.
	 */
	@Override
	public boolean isMergeable(TableName tableName, FieldFlag fieldFlag) {
		return true;
	}
}
