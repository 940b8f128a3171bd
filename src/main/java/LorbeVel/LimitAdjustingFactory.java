package LorbeVel;

/**
 * This factory adds the page size to the row count of the parent statement
 * when the statement's limit is a column expression and the query has no
 * Limit clause.
 */
public class LimitAdjustingFactory extends LoadStatementFactory {
	
	/**
	 * Creates the factory.
	 *
	 * @param query The query.
	 */
	public LimitAdjustingFactory(QueryPushdown query) {
		super(query);
	}

	/**
	 * Builds the load statement and adjusts the parent's row count.
	 *
	 * @param query The query
	 * @param stmt The statement context
	 * @return The load statement
	 * @throws Exception
	 */
	@Override
	protected AbstractLoadStatement a(QueryPushdown query, StatementContext stmt) throws Exception {

		SelectNode ret = (SelectNode) super.a(query, stmt);
		if (null == ret) {
			return null;
		}

		// The adjustment applies only when the limit is a column expression and the query has no
		// explicit Limit clause.
		boolean skipTokenCheck = (ret.getLimit() instanceof ColumnExpression) && (query.getClauses(ClauseType.Limit) == null);
		if (skipTokenCheck) {

			int rowCount = ret.getRowCount();
			int pageSize = ret.getPageSize();

			// A page size of -1 means unset, and a row count of 0 skips the change; for example,
			// page size 50 with row count 100 gives a limit of 150 on the parent.
			if (pageSize > -1 && rowCount > 0) {

				// Add Page Size to Subtable Row Count
				Integer newRowCount = pageSize + rowCount;

				// Replace the parent's limit with the adjusted row count
				ColumnExpression rc = new ColumnExpression(
						new LiteralValue(4, newRowCount, null));
				((SelectNode) ret.getParent().getNode()).setLimit(rc);
			}
		}
		return ret;
	}
}
