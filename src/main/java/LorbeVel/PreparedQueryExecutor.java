package LorbeVel;

import java.sql.PreparedStatement;

class PreparedQueryExecutor extends AbstractBatchWriter {
	public PreparedQueryExecutor(AbstractRealDbDataAccess connection, Logger4 logger, int mode) {
		super(connection, logger, mode);
	}

	/**
	 * Runs the whole transfer holding the connection's monitor so no other writer interleaves on
	 * it.
	 */
	@Override
	public IntArrayBuilder transfer(ResultSet2 rs, Expression dt, ColumnSpec[] cs, Integer[] wc, Context2 ctx)
			throws Exception {
		IntArrayBuilder r = null;
		PreparedStatement s = null;
		try {
			synchronized (this.connection.getConnection()) {
				s = prepareStatement2(dt, cs, wc, ctx);
				Context2 c = ctx.copy();
				// A negative timeout is clamped to zero on a copy, leaving the caller's context
				// unchanged.
				if (c.timeout < 0)
					c.timeout = 0;
				boolean originalAutoCommit = this.connection.isAutoCommit();
				try {
					Bulk.beginBulk(this.connection, false, ctx.logLevel, this.logger);
					// ensureTable runs in finally so the table structure is put back even when
					// transferRows throws.
					try {
						this.connection.dropTableStructure(dt, ctx);
						r = transferRows(s, rs, cs, wc, c);
					} finally {
						this.connection.ensureTable(dt, ctx);
					}
					Bulk.endBulk(this.connection, false, ctx.logLevel, this.logger);
				} catch (Exception e) {
					Bulk.failBulk(this.connection, true, ctx.logLevel, this.logger, e);
					throw e;
				} finally {
					Bulk.restoreAutoCommit(this.connection, originalAutoCommit);
				}
			}
		} finally {
			if (s != null)
				s.close();
		}
		// Callers always get a result, never null.
		if (r == null)
			r = new IntArrayBuilder();
		return r;
	}

	/**
	 * Builds a DELETE, or an UPDATE setting _cdatasync_deleted when SoftDelete is on, keyed by
	 * equality on the mapped columns.
	 */
	@Override
	protected String buildStatementSql(Expression dt, ColumnSpec[] cs, Integer[] wc, Context2 ctx) throws Exception {
		Condition where = null;
		for (int index = 0; index < cs.length; index++) {
			// Entries of -1 in wc are skipped; parameter names follow the loop index, so columns 1
			// and 3 give @p1 and @p3.
			if (wc[index] != -1) {
				ColumnRef column = new ColumnRef(cs[wc[index].intValue()].getColumn());
				ColumnExpression value = new ColumnExpression("@p" + (index + 1));
				// The first predicate starts the chain; later ones are ANDed on. With no mapped
				// column the WHERE stays null.
				if (where == null) {
					where = new ComparisonPredicate(column, ComparisonOperator.EQUAL, value);
					continue;
				}
				where = new LogicalCondition(where, BoolOp.And,
						new ComparisonPredicate(column, ComparisonOperator.EQUAL, value));
			}
		}
		// With soft delete the rows are flagged as deleted instead of being removed
		if (StringUtils.hasOption(ctx.options, "SoftDelete")) {
			SubqueryTable u = new SubqueryTable(null);
			u.setTable(dt);
			ColumnList l = new ColumnList<>();
			ColumnExpression one = new ColumnExpression(ValueType.BOOLEAN,
					String.valueOf(this.connection.convertValue(Boolean.valueOf(true), 16, 0)));
			l.add(new ColumnRef("_cdatasync_deleted", one));
			u.setColumns(l);
			u.setWhere(where);
			return this.connection.buildSqlText(u);
		}
		NestedQuery d = new NestedQuery(null);
		d.setTable(dt);
		d.setWhere(where);
		return this.connection.buildSqlText(d);
	}
}
