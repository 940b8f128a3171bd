package LorbeVel;

/**
 * Holds fixed rows of strings with an expression context.
 */
class RowsNode extends Node {
	
	private String[][] rows;
	private Expression context;
	
	public RowsNode(String[][] rows, Expression context) {
		super(1);
		this.rows = rows;
		this.context = context;
	}
	
	@Override
	public Object clone() {
		// The rows array and context are shared with the clone, not copied; only statements are
		// cloned.
		RowsNode tp = new RowsNode(rows, context);
		for (AbstractLoadStatement select : getStatements())
			tp.addStatement((AbstractLoadStatement)select.clone());
		tp.copyFrom((AbstractDatabaseCatalog)this);
		return tp;
	}
	
	public Expression getContext() {
		return context;
	}
	
	public String[][] getRows() {
		return rows;
	}
}
