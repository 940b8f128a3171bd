package LorbeVel;

/**
 * Adds table and schema filters to information-schema queries, then passes the query to the next
 * rewriter.
 */
final class TableSchemaInterceptor extends QueryRewriter {

	public TableSchemaInterceptor(QueryRewriter next) {
		super(next);
	}

	@Override
	public ExprParser rewrite(ExprParser sql) {

		InformationSchemaFinder finder = new InformationSchemaFinder();

		try {
			sql.getStatement().accept(finder);

			if (finder.isComplete()) {
				TableSchemaFilter filter = new TableSchemaFilter(finder.getTableFilter(), finder.getSchemaFilter(), finder.getInfoSchemaCatalog());
				filter.processStatement(sql);
			}
		} catch (Exception e) {
			if (logger != null) {
				logger.log(2, logSource, TextUtil.errorMessage(e));
			}
		}

		if (next != null) {
			return next.rewrite(sql);
		}

		return sql;
	}

	class TableSchemaFilter extends ExpressionRewriter {

		private final SqlValue tableName, schemaName;

		private final TableName infoSchemaTable;

		public TableSchemaFilter(SqlValue tableName, SqlValue schemaName, TableName infoSchemaTable) {
			this.tableName = tableName;
			this.schemaName = schemaName;
			this.infoSchemaTable = infoSchemaTable;
		}

		@Override
		protected Join rewriteJoin(Join j) throws Exception {
			AbstractLoadStatement owner = j.getTarget().getSubQuery();

			if (owner != null) {
				Condition added = new LogicalCondition(new Condition2(new Assignment("TABLE_NAME"), Operator.EQUAL, new Literal(tableName)), BoolOp.And,
						new Condition2(new Assignment("TABLE_SCHEMA"), Operator.EQUAL, new Literal(schemaName)));
				owner.setParameters(owner.getParameters() == null ? added : new LogicalCondition(owner.getParameters(), BoolOp.And, added));
			}

			final TableName table = TableName.builder(infoSchemaTable.getAlias()).build();
			LogicalCondition criteria = new LogicalCondition(new Condition2(new Assignment(table, "TABLE_NAME"), Operator.EQUAL, new Literal(tableName)), BoolOp.And,
					new Condition2(new Assignment(table, "TABLE_SCHEMA"), Operator.EQUAL, new Literal(schemaName)));

			if (j.getCondition() != null) {
				criteria = new LogicalCondition(j.getCondition(), BoolOp.And, criteria);
			}

			return new Join(j.getType(),
					j.getTarget(),
					criteria);
		}

		@Override
		protected Condition rewriteCondition(Condition c) throws Exception {
			return super.rewriteCondition(c);
		}

	}

}
