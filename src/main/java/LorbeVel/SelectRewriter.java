package LorbeVel;

/**
 * A {@link FetcherFactory} that rewrites the select of the query into one its source can run; the
 * rewritten select runs as a statement of the execution model, on behalf of the query.
 */
abstract class SelectRewriter implements FetcherFactory {
	protected final StatementHandle query;
	protected final TableInfo table;
	private SettingsProvider2 settings;

	/**
	 * @param query the statement being run
	 * @param table the table the statement reads
	 */
	protected SelectRewriter(StatementHandle query, TableInfo table) {
		this.query = query;
		this.table = table;
	}

	/** The select to run instead of the query's; null when the rewrite does not apply. */
	protected abstract AbstractLoadStatement rewriteSelect(StatementHandle query) throws Exception;

	/** The built-in function a call names; null for anything but a call of a known function. */
	protected SqlFunction resolveFunction(Expression2 expr) {
		if (!(expr instanceof FunctionExpression))
			return null;
		return FunctionResolver.DEFAULT.getFunction(expr.getName());
	}

	/** Whether the functions the source offers for the query's select include the function. */
	protected boolean isSupported(SqlFunction function) {
		FunctionResolver functions = this.settings == null ? FunctionResolver.DEFAULT
				: this.settings.getFunctions(this.query.getQueryRef().getStatement().getSelect());
		return functions.getFunction(function.getName()) != null;
	}

	@Override
	public RowFetcher create(final ServiceContext2 context) throws Exception {
		this.settings = context.getStore();
		final AbstractLoadStatement select = rewriteSelect(this.query);
		if (select == null)
			return null;
		return page -> context.fetchRow(context.newConnection(this.query, new ExprParser(select), this.query.getParams(), null),
				page, true);
	}
}
