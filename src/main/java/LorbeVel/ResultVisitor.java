package LorbeVel;

/**
 * Receives the table columns a {@link QueryResolver} resolves the select items of a query to.
 */
interface ResultVisitor
{
	/**
	 * One resolved column.
	 *
	 * @param context the column factory of the resolver
	 * @param table the FROM table the column belongs to; null for a computed column
	 * @param expr the select item
	 * @param spec the metadata of the column
	 */
	void visitColumn(ColumnFactory context, TableName table, Expression2 expr, ColumnSpec spec) throws Exception;

	/**
	 * A select item that names no column of its table. Setting cancel[0] marks the error as
	 * handled; the resolver then reports the item with no column instead of throwing.
	 */
	void visitError(ColumnFactory context, TableName table, Expression2 expr, ODataException ex, boolean[] cancel)
			throws Exception;
}
