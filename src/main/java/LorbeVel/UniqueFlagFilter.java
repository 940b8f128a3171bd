package LorbeVel;

/**
 * Clears the {@link ColumnDefinition#primaryKey} flag of every column when a CREATE TABLE
 * statement flags more than one column as primary key.
 */
class UniqueFlagFilter extends IdentifierQualifyingRewriter  {
	
	private int flaggedCount;

	public UniqueFlagFilter(AbstractRealDbDataAccess dataAccess, boolean translateIdentifiers, boolean optimizeCompatibility) {
		super(dataAccess, translateIdentifiers, optimizeCompatibility);
	}
	
	/**
	 * Tracks the number of columns flagged as primary keys in a CREATE TABLE statement whenever
	 * the tree is transformed.
	 */
	@Override
	protected boolean visit(Node node) throws Exception {
		// Resetting on every visit means the count reflects only the node being visited when
		// rewriteHeader runs.
		flaggedCount = 0;
		if (node instanceof CreateTableStatement) {
			for (ColumnDefinition col : ((CreateTableStatement)node).getColumns()) {
				if (col.primaryKey)
					flaggedCount++;
			}
		}
		return super.visit(node);
	}
	
	/**
	 * Drops the column's primary-key flag when more than one column is flagged.
	 */
	@Override
	protected ColumnDefinition rewriteHeader(ColumnDefinition col) throws Exception {
		// With two or more flagged columns, every one loses the flag; a single flagged column
		// keeps it.
		if (col.primaryKey && flaggedCount > 1) {
            col.primaryKey = false;
		}
		return super.rewriteHeader(col);
	}
	
}
