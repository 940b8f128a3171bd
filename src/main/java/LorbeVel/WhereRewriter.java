package LorbeVel;

/**
 * Runs the query with its tables rewritten by a {@link ClauseRewriter} (see PushdownContext), so
 * the criteria the source can take reach it; it does not apply when the rewriter changes nothing.
 */
class WhereRewriter extends SelectRewriter {
	private final ClauseRewriter rewriter;

	WhereRewriter(ClauseRewriter rewriter, StatementHandle query, TableInfo table) {
		super(query, table);
		this.rewriter = rewriter;
	}

	@Override
	protected AbstractLoadStatement rewriteSelect(StatementHandle s) throws Exception {
		AbstractLoadStatement t = s.getQueryRef().getStatement().getSelect();
		if (t == null)
			return null;
		ExprParser copy = new ExprParser((AbstractLoadStatement) t.clone());
		return rewriter.rewrite(copy) ? copy.getSelect() : null;
	}
}
