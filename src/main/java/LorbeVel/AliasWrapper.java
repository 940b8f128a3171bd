package LorbeVel;

/**
 * Qualifies the tables a query reads with a schema: each table of the FROM clause (kind 7) that
 * names no schema, and whose name is the given one (any name when none is given), is read from the
 * schema named by the alias.
 */
class AliasWrapper extends SqlTreeTransformer {
	/** The kind of item qualified: 7 for the tables of the FROM clause. */
	static final int TABLES = 7;
	private int kind;
	private String name;
	private String alias;

	void setKind(int kind) {
		this.kind = kind;
	}

	void setName(String name) {
		this.name = name;
	}

	void setAlias(String alias) {
		this.alias = alias;
	}

	/** Qualifies the tables of the query. */
	void wrap(ExprParser query) throws Exception {
		if (kind == TABLES)
			processStatement(query);
	}

	@Override
	protected TableName rewriteFromClause(TableName table) throws Exception {
		TableName rewritten = super.rewriteFromClause(table);
		if (rewritten instanceof Expression && !rewritten.hasSubQuery() && !StringUtils.isNullOrEmpty(rewritten.getName())
				&& StringUtils.isNullOrEmpty(rewritten.getSuffix()) && (name == null || name.equalsIgnoreCase(rewritten.getName())))
			return new Expression.Builder((Expression) rewritten).setSuffix(alias).build();
		return rewritten;
	}
}
