package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds fixed rows of strings with an expression context.
 */
class RowsNode extends Node implements SplittableNode {
	
	private String[][] rows;
	private Expression context;
	/** The statements run against the rows. */
	private final List<AbstractLoadStatement> statements = new ArrayList<AbstractLoadStatement>();
	
	public RowsNode(String[][] rows, Expression context) {
		// The rows are given as values, not parsed, so there is no parse context.
		super((BaseSqlTransformer) null);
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
	
	@Override
	public void execute(NodeVisitor2 visitor) throws Exception {
		visitor.visit(this);
	}
	
	public List<AbstractLoadStatement> getStatements() {
		return statements;
	}
	
	public void addStatement(AbstractLoadStatement statement) {
		statements.add(statement);
	}

	/** Makes the statement the only one run against the rows. */
	@Override
	public void setStatement(AbstractLoadStatement statement) {
		statements.clear();
		statements.add(statement);
	}
	
	/** The table expression the rows belong to. */
	public Expression getTableContext() {
		return context;
	}
	
	public String[][] getRows() {
		return rows;
	}
}
