package LorbeVel;

/**
 * One link of a chain of statement rewriters. Each link rewrites the parsed statement in
 * {@link #rewrite(ExprParser)} and hands it on to the next link; a link that only works on single
 * selects overrides {@link #visit(SelectNode)} instead, and is called for every select of the
 * statement (both sides of set operations included). Failures of a link are logged, not thrown,
 * so the statement always reaches the end of the chain.
 */
abstract class QueryRewriter {

	/** The link the statement is handed to after this one; null at the end of the chain. */
	protected QueryRewriter next;
	/** Where failures are logged; null logs nothing. Taken over from the next link. */
	protected Logger4 logger;
	protected LogCategory logSource;

	protected QueryRewriter(QueryRewriter next) {
		this.next = next;
		if (next != null) {
			this.logger = next.logger;
			this.logSource = next.logSource;
		}
	}

	/** Rewrites the statement, then passes it along the chain; returns the chain's result. */
	public ExprParser rewrite(ExprParser query) {
		try {
			visitAll(query.getRoot());
		} catch (Exception e) {
			if (logger != null)
				logger.log(2, logSource, StringUtils.errorMessage(e));
		}
		return next != null ? next.rewrite(query) : query;
	}

	/** Rewrites one select of the statement; does nothing unless a link overrides it. */
	protected void visit(SelectNode select) throws Exception {
	}

	private void visitAll(AbstractDatabaseCatalog node) throws Exception {
		if (node instanceof SetOperationQuery) {
			visitAll(((SetOperationQuery) node).getLeft());
			visitAll(((SetOperationQuery) node).getRight());
		}
		if (node instanceof SelectNode)
			visit((SelectNode) node);
	}
}
