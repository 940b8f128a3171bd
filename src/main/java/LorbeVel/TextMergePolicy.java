package LorbeVel;

/**
 * Table-name policy that keeps the namespace only for table-valued functions.
 */
final class TextMergePolicy implements TableFilter {

	/**
	 * Excludes join parts.
	 */
	@Override
	public boolean accepts(Expression tableName, TableSourceKind fieldFlag) {
		return (fieldFlag != TableSourceKind.JoinPart);
	}

	/**
	 * Copies prefix, suffix, name and alias; the namespace is kept only for
	 * table-valued functions.
	 */
	@Override
	public Expression resolve(Expression tableName, TableSourceKind fieldFlag) {
		// Dropping the namespace elsewhere leaves other names qualified only by prefix and suffix.
		if (TableSourceKind.TVF == fieldFlag)
			return TableName.builder(tableName.getPrefix(), tableName.getSuffix(), tableName.getName()).setNamespace(tableName.getNamespace()).setAlias(tableName.getAlias()).build();
		else
			return TableName.builder(tableName.getPrefix(), tableName.getSuffix(), tableName.getName()).setAlias(tableName.getAlias()).build();
	}

	/**
	 * Every table name is mergeable.
	 */
	@Override
	public boolean searchesInside(Expression tableName, TableSourceKind fieldFlag) {
		return true;
	}
}
