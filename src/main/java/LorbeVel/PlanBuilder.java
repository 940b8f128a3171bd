package LorbeVel;

/**
 * Builds the executor that runs a statement on a connection, chosen by the kind of statement: a
 * SELECT runs as SelectWithMetadata (which keeps its result, and runs through the automatic cache
 * where AutoCache or Offline asks for it), an UPDATE as UpdateCommand, an INSERT of a query's rows
 * as InsertCommand, an INSERT of VALUES rows as InsertExecutor and a DELETE as DeleteStatement; a
 * CACHE or REPLICATE of a table and a CHECKCACHE run as CacheCommand; CREATE and DROP LOCAL VIEW
 * as LocalViewStatement, CREATE TABLE as CreateTableCommand, DROP TABLE as DropTableStatement and
 * TRUNCATE as TruncateStatement.
 */
class PlanBuilder {
	/** The executor of the statement text, for statements of the given kind (1 for a query). */
	Executor createExecutor(Connection2 connection, int flags, String sql) throws Exception {
		return buildPlan(connection, flags, ExprParser.parse(sql));
	}

	Executor buildPlan(Connection2 connection, ExprParser statement) throws Exception {
		return buildPlan(connection, 1, statement);
	}

	/**
	 * The executor a JDBC statement runs through when the data source does not take it as it
	 * stands: a CREATE or DROP of a table or view and a TRUNCATE, whose executors run it on the data
	 * source in turn; null for the other statements, which run on the data source directly.
	 */
	Executor buildStatementPlan(Connection2 connection, ExprParser statement) throws Exception {
		Node node = statement.getNode();
		return node instanceof CreateTableStatement || node instanceof CreateViewStatement || node instanceof CreateRelationStatement
				|| node instanceof TruncatePartitionsStatement ? buildPlan(connection, 1, statement) : null;
	}

	private Executor buildPlan(Connection2 connection, int flags, ExprParser statement) throws Exception {
		Executor executor;
		if (statement.getUpdateStatement() != null)
			executor = new UpdateCommand();
		else if (statement.getStatement() instanceof UpsertCommand)
			executor = new UpsertExecutor.CommandExecutor();
		else if (statement.getInsertStatement() != null)
			executor = statement.getInsertStatement().getSource() != null ? new InsertCommand() : new InsertExecutor();
		else if (statement.getDeleteStatement() != null)
			executor = new DeleteStatement();
		else if (statement.getStatement() instanceof CacheStatement && ((CacheStatement) statement.getStatement()).getCacheName() != null
				|| statement.getStatement() instanceof CheckCacheStatement)
			executor = new CacheCommand();
		else if (statement.getExplain() != null)
			executor = new ExplainCommand();
		else if (statement.getTree() != null && (statement.getTable() == null || DualTableSupport.isDualTableName(statement.getTableName())))
			executor = new DualQuery();
		else if (statement.getSelect() != null && TableBase.forName(statement.getTableName()) != null)
			executor = new MetadataStatement();
		else if (statement.getSelect() != null)
			executor = new SelectWithMetadata();
		else if (LocalViewManager.isLocalViewStatement(statement))
			executor = new LocalViewStatement();
		else if (statement.getCreateTable() != null)
			executor = new CreateTableCommand();
		else if (statement.getDropTable() != null && "TABLE".equals(statement.getDropTable().getTableType()))
			executor = new DropTableStatement();
		else if (statement.getNode() instanceof TruncatePartitionsStatement)
			executor = new TruncateStatement();
		else
			throw ErrorFactory5.create(ErrorCategory.STMT, "The query cannot be executed: " + statement.getText());
		executor.init(connection, flags, statement);
		return executor;
	}
}
