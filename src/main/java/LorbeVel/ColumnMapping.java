package LorbeVel;

/**
 * Resolves the columns a query selects to the columns of a result: a column is the result's column
 * of the same name (without case), of the given table when one is given and the result's column
 * names its table.
 */
class ColumnMapping extends ExpressionResolver {
	private final ColumnSpec[] columns;

	ColumnMapping(ColumnSpec[] columns) {
		this.columns = columns;
	}

	@Override
	public ColumnSpec resolve(Expression table, Column column) throws Exception {
		for (ColumnSpec spec : columns)
			if (spec.getColumn() != null && spec.getColumn().equalsIgnoreCase(column.getColumnName())
					&& (table == null || StringUtils.isNullOrEmpty(spec.getTable()) || spec.getTable().equalsIgnoreCase(table.getName())))
				return spec;
		return null;
	}
}
