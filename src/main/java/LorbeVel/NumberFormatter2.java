package LorbeVel;

/**
 * The bulk loader of a data access: copies the rows of a result into a table of the target
 * database with the writer of the current transfer mode (the modes AbstractRealDbDataAccess
 * validates): deletes by key when the operation deletes, 2 upsert, 3 insert, 4 insert through a
 * temporary table; any other mode merges through a temporary table (see mergeThroughTempTable).
 */
class NumberFormatter2 implements ContextFactory {
	private final AbstractRealDbDataAccess access;
	private final Logger4 logger;
	private final int verbosity;
	private int transferMode;

	public NumberFormatter2(AbstractRealDbDataAccess access, Logger4 logger, int verbosity) {
		this.access = access;
		this.logger = logger;
		this.verbosity = verbosity;
	}

	public int getTransferMode() {
		return this.transferMode;
	}

	public void setTransferMode(int transferMode) {
		this.transferMode = transferMode;
	}

	@Override
	public IntArrayBuilder create(ResultSet2 source, TableName type, Context2 query) throws Exception {
		Expression table = (Expression) type;
		ColumnSpec[] tableColumns = this.access.getColumns3(table.getCatalog(), table.getSchema(), table.getName(), null);
		Integer[] mapping = this.access.buildUpdateMapping(source.getColumns(), tableColumns, query);
		if (query.hasOperation(4)) {
			return new PreparedQueryExecutor(this.access, this.logger, this.verbosity).transfer(source, table, tableColumns, mapping, query);
		}
		switch (this.transferMode) {
			case 2:
				return new UpsertExecutor(this.access, this.logger, this.verbosity).transfer(source, table, tableColumns, mapping, query);
			case 3:
				return new BulkInsertStatement(this.access, this.logger, this.verbosity).transfer(source, table, tableColumns, mapping, query);
			case 4:
				return new InsertTempTableMode(this.access, this.logger, this.verbosity).transfer(source, table, tableColumns, mapping, query);
			default:
				return mergeThroughTempTable(source, table, tableColumns, mapping, query);
		}
	}

	/**
	 * Inserts the rows into a temporary copy of the table (named after the table and the context's
	 * temp suffix), merges that copy into the table and drops it.
	 */
	private IntArrayBuilder mergeThroughTempTable(ResultSet2 source, Expression table, ColumnSpec[] tableColumns, Integer[] mapping,
			Context2 query) throws Exception {
		String suffix = StringUtils.isEmpty(query.tempSuffix) ? "cdata_d_temp" : query.tempSuffix;
		Expression tempName = Expression.builder(table.getPrefix(), table.getSuffix(), table.getName() + "_" + suffix).build();
		Expression tempTable = this.access.createTempTable(table, tempName, true, query);
		try {
			IntArrayBuilder result = new BulkInsertStatement(this.access, this.logger, this.verbosity).transfer(source, tempTable, tableColumns,
					mapping, query);
			this.access.mergeTable(tempTable, table, query);
			return result;
		} finally {
			this.access.dropTable(tempTable, true);
		}
	}
}
