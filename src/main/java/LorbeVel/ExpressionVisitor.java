package LorbeVel;

import java.util.List;

/**
 * Base of the visitors that rewrite a parsed statement: a visitor is given each query of the tree
 * with its data source and execution context, and adds the errors it meets to a list shared with
 * the visitor that started it (its parent).
 */
abstract class ExpressionVisitor implements QueryProcessor {
	protected final ExpressionVisitor parent;
	protected final List<Exception> errors;

	protected ExpressionVisitor(ExpressionVisitor parent, List<Exception> errors) {
		this.parent = parent;
		this.errors = errors;
	}

	/** Rewrites the given query. */
	public abstract void visit(AbstractDatabaseCatalog node, DataSource context, ProviderContext options) throws Exception;

	/** Nested queries met while a query is walked are rewritten by the same visitor. */
	@Override
	public void process(AbstractDatabaseCatalog query, DataSource context, ProviderContext state) throws Exception {
		visit(query, context, state);
	}
}
