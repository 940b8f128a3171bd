package LorbeVel;

/**
 * Tracks the cursor position and per-row pending changes of an updatable result set, and writes
 * them back by primary key. Rows are keyed by rowIndex, so every write or lookup applies to
 * whatever row the cursor is on at that moment.
 */
public class ResultSetUpdater {

	private final Connection2 connection;
	private ParameterTable updates;
	private ResultSetCacheRow insertRow;
	private int rowIndex;
	private ResultSet2 resultSet;
	private boolean afterLast;

	public ResultSetUpdater(Connection2 connection, ResultSet2 resultSet) {
		this.connection = connection;
		this.resultSet = resultSet;
		this.rowIndex = -1;
		this.afterLast = false;
	}

	/**
	 * Drops the result set as well, so setInsertValue, updateCurrentRow and applyUpdate need a new
	 * result set before they are used again.
	 */
	public void reset() {
		this.rowIndex = -1;
		this.updates = null;
		this.insertRow = null;
		this.afterLast = false;
		this.resultSet = null;
	}

	public void moveNext() {
		this.rowIndex++;
		this.afterLast = false;
	}

	public void movePrevious() {
		this.rowIndex--;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	/**
	 * The index goes back to -1 here, so a row stored while after-last is keyed under -1, the same
	 * key as before the first row.
	 */
	public void moveAfterLast() {
		this.afterLast = true;
		this.rowIndex = -1;
	}

	public boolean isAfterLast() {
		return this.afterLast;
	}

	public int getRowIndex() {
		return this.rowIndex;
	}

	/**
	 * True only once applyUpdate has stored a re-read copy for the current index; until then
	 * values come from the result set itself.
	 */
	public boolean hasCurrentRow() {
		return this.updates != null && this.updates.contains(this.rowIndex);
	}

	public void clearInsertRow() {
		this.insertRow = null;
	}

	/**
	 * The buffer is sized to the result set's columns on first use; if the columns cannot be read
	 * it has length zero.
	 */
	public void setInsertValue(int index, Object value) {
		if (this.insertRow == null) {
			ColumnSpec[] columns = null;
			try {
				columns = this.resultSet.getColumns();
			} catch (Exception ignore) {
			}
			int len = columns == null ? 0 : columns.length;
			this.insertRow = new ResultSetCacheRow(null, new Object[len]);
		}

		this.insertRow.setValue(index, value);
	}

	/**
	 * Runs UPDATE with the set columns, then re-reads the row only when the result reports a
	 * changed row. The buffer is cleared only on success, so a failed or zero-row update keeps the
	 * pending values.
	 */
	public void updateCurrentRow(TableName expression) throws Exception {

		ResultSetCacheRow insertRow = getInsertRow();
		if (insertRow == null || expression == null) {
			return;
		}

		// Key columns come from the target table's metadata, not from the result set, so every key
		// must also be present in the selected columns.
		ColumnSpec[] insertColumns = this.connection.getColumns(expression.getPrefix(), expression.getSuffix(), expression.getName());
		String sql = buildUpdateSql(expression.getName(), insertColumns, this.resultSet.getColumns(), getInsertRow());
		Executor executor = new PlanBuilder().createExecutor(this.connection, 1, sql);
		ResultSet2 result = null;
		try {
			result = executor.execute(buildInsertParams(insertRow, insertColumns, this.resultSet.getColumns()));

			if (result != null && result.getRowCount() > 0) {
				applyUpdate(expression, insertRow);
				clearInsertRow();
			}
		} finally {
			// Closing is in a finally block, so an exception from execute or applyUpdate still
			// closes result and executor.
			try {
				if (result != null) {
					result.close();
				}
			} catch (Exception ignore) {
			}

			try {
				if (executor != null) {
					executor.close();
				}
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Re-selects the row by its key and caches the fresh values under the current index. If no row
	 * matches, any cached copy is dropped and reads fall back to the result set.
	 */
	public void applyUpdate(TableName expression, ResultSetCacheRow currentRow) throws Exception {

		if (null == expression) {
			return;
		}

		ColumnSpec[] updateColumns = this.connection.getColumns(expression.getPrefix(), expression.getSuffix(), expression.getName());
		ColumnSpec[] resultColumns = this.resultSet.getColumns();
		String sql = buildSelectSql(expression.getName(), updateColumns, resultColumns);
		Executor executor = new PlanBuilder().createExecutor(this.connection, 1, sql);
		ResultSet2 result = null;

		try {
			result = executor.execute(buildUpdateParams(currentRow, updateColumns, resultColumns));
			// Values are copied by position, so the SELECT column list must follow the result
			// set's column order.
			if (result.next()) {
				int len = resultColumns == null ? 0 : resultColumns.length;
				Object[] values = new Object[len];
				for (int i = 0; i < len; i++) {
					values[i] = result.getValue(i);
				}
				storeRowValues(values);
			} else {
				discardRowChanges();
			}
		} finally {
			try {
				if (result != null) {
					result.close();
				}
			} catch (Exception ignore) {
			}

			try {
				if (executor != null) {
					executor.close();
				}
			} catch (Exception ignore) {
			}
		}
	}

	public ResultSetCacheRow getCurrentRow() {
		return hasCurrentRow() ? this.updates.get(this.rowIndex) : null;
	}

	/**
	 * Reads a cached copy first; failures in either source yield null.
	 */
	private Object getValue(int rowIndex, int valueIndex) {
		Object value = null;
		if (hasCurrentRow()) {
			ResultSetCacheRow currentRow = getCurrentRow();
			try {
				value = currentRow.getValue(rowIndex, valueIndex);
			} catch (Exception ignore) {
			}
		} else {
			try {
				value = this.resultSet.getValue(rowIndex, valueIndex);
			} catch (Exception ignore) {
			}
		}
		return value;
	}

	private void storeRowValues(Object[] values) {
		if (this.updates == null) {
			this.updates = new ParameterTable();
		}

		this.updates.put(this.rowIndex, values);
	}

	private void discardRowChanges() {
		if (this.updates != null) {
			this.updates.remove(this.rowIndex);
		}
	}

	private ResultSetCacheRow getInsertRow() {
		return this.insertRow;
	}

	/**
	 * Parameter order must match buildUpdateSql: first the SET values in result-set column order,
	 * then the key values in table order. For example, 2 set columns and 1 key give positions 1, 2
	 * and 3.
	 */
	private ParamList buildInsertParams(ResultSetCacheRow currentRow, ColumnSpec[] updateColumns, ColumnSpec[] columns) throws Exception {

		ParamList params = new ParamList();
		int pos = 1;
		for (int index = 0; index < columns.length; index++) {
			if (currentRow.isSet(index)) {
				Object value = currentRow.getValue(index, -99);
				params.add(new Parameter("" + pos++, columns[index].getDataType(), value));
			}
		}
		for (int i = 0; i < updateColumns.length; i++) {
			ColumnSpec col = updateColumns[i];
			if (col.isFixedScale()) {
				int index = findColumnIndex(columns, col.getColumn());
				if (index == -1) {
					throw ErrorMessage.createException("", ErrorMessage.format("The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table."), new Object[0]);
				}
				// Key values come from the row as read, not from the insert buffer, so a changed
				// key still finds the old row.
				params.add(new Parameter("" + pos++, col.getDataType(), getValue(index, -99)));
			}
		}

		return params;
	}

	/**
	 * Only the WHERE key parameters are built here; buffered values take precedence over the
	 * stored row.
	 */
	private ParamList buildUpdateParams(ResultSetCacheRow currentRow, ColumnSpec[] updateColumns, ColumnSpec[] columns) throws Exception {

		ParamList params = new ParamList();
		int pos = 1;
		for (int i = 0; i < updateColumns.length; i++) {
			ColumnSpec col = updateColumns[i];
			if (col.isFixedScale()) {
				int index = findColumnIndex(columns, col.getColumn());
				if (index == -1) {
					throw ErrorMessage.createException("", ErrorMessage.format("The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table."), new Object[0]);
				}
				Object value = null;
				if (currentRow != null && currentRow.isSet(index)) {
					value = currentRow.getValue(index, -99);
				} else {
					value = getValue(index, -99);
				}
				params.add(new Parameter("" + pos++, col.getDataType(), value));
			}
		}
		return params;
	}

	/*
	 * UPDATE table SET col1 = ?, col2 = ? WHERE (pkCol1 = ?) AND (pkCol2 = ?)
	 */
	private static String buildUpdateSql(String tableName, ColumnSpec[] updateColumns, ColumnSpec[] columns, ResultSetCacheRow currentRow) throws Exception {

		// If no column is set, the SET list is empty and the statement will not parse.
		SqlDialect quoting = getQuoting();
		StringBuilder fields = new StringBuilder();
		for (int index = 0; index < columns.length; index++) {
			if (currentRow.isSet(index)) {
				if (fields.length() > 0) {
					fields.append(", ");
				}
				fields.append(quoting.quoteIdentifier(columns[index].getColumn()));
				fields.append(" = ");
				fields.append("?");
			}
		}
		boolean hasPrimaryColumn = false;
		StringBuilder where = new StringBuilder();
		for (ColumnSpec column : updateColumns) {
			// isFixedScale marks the key columns used in the WHERE clause; a table with none
			// cannot be targeted.
			if (column.isFixedScale()) {
				if (where.length() > 0) {
					where.append(" AND ");
				}
				where.append("(");
				where.append(quoting.quoteIdentifier(column.getColumn()));
				where.append(" = ");
				where.append("?");
				where.append(")");
				hasPrimaryColumn = true;
			}
		}
		if (!hasPrimaryColumn) {
			throw ErrorMessage.createException("", ErrorMessage.format("No primary key found for table '{0}'.", tableName), new Object[0]);
		}
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ");
		sql.append(quoting.quoteIdentifier(tableName));
		sql.append(" SET ");
		sql.append(fields);
		sql.append(" WHERE ");
		sql.append(where);
		return sql.toString();
	}

	/*
	 * SELECT col1, col2 FROM source WHERE (pkCol1 = ?) AND (pkCol2 = ?)
	 */
	private static String buildSelectSql(String sourceName, ColumnSpec[] updateColumns, ColumnSpec[] sourceColumns) throws Exception {

		SqlDialect quoting = getQuoting();
		StringBuilder fields = new StringBuilder();
		StringBuilder where = new StringBuilder();

		// Selects every result-set column by name, so computed or aliased columns make this query
		// fail.
		for (ColumnSpec column : sourceColumns) {
			if (fields.length() > 0) {
				fields.append(", ");
			}
			fields.append(quoting.quoteIdentifier(column.getColumn()));
		}

		boolean hasPrimaryColumn = false;
		for (ColumnSpec column : updateColumns) {
			if (column.isFixedScale()) {
				if (where.length() > 0) {
					where.append(" AND ");
				}
				where.append("(");
				where.append(quoting.quoteIdentifier(column.getColumn()));
				where.append(" = ");
				where.append("?");
				where.append(")");
				hasPrimaryColumn = true;
			}
		}

		if (!hasPrimaryColumn) {
			throw ErrorMessage.createException("", ErrorMessage.format("No primary key found for table '{0}'.", sourceName), new Object[0]);
		}

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		sql.append(fields);
		sql.append(" FROM ");
		sql.append(quoting.quoteIdentifier(sourceName));
		sql.append(" WHERE ");
		sql.append(where);
		return sql.toString();
	}

	/**
	 * Matches without regard to case because metadata and the result set may differ in identifier
	 * case.
	 */
	private static int findColumnIndex(ColumnSpec[] columns, String column) {
		if (columns != null && column != null) {
			for (int index = 0; index < columns.length; index++) {
				String found = columns[index].getColumn();
				if (found != null && column.equalsIgnoreCase(found)) {
					return index;
				}
			}
		}
		return -1;
	}

	/**
	 * Explicit quote characters take priority over the dialect, and any failure to resolve a
	 * dialect falls back to DEFAULT.
	 */
	private static SqlDialect getQuoting() {

		SqlDialect quoting = SqlDialect.DEFAULT;
		String quoteOpen = ApiOperationRegistry.providerOptions.getProperty(ConnectionProperty2.IdentifierOpenQuote, (String) null);
		String quoteClose = ApiOperationRegistry.providerOptions.getProperty(ConnectionProperty2.IdentifierCloseQuote, (String) null);
		if (quoteOpen != null && quoteClose != null) {
			// For example, open "[" and close "]" give the pattern "[%s]".
			String quote = quoteOpen + "%s" + quoteClose;
			quoting = new SqlDialect(quote, "@", true, false, true, false, false);
		} else {

			// lookup the default quoting for the target db.
			try {
				Object dialect = ApiOperationRegistry.providerOptions.getObject(ConnectionProperty2.Dialect);
				if (dialect instanceof BaseSqlTransformer) {
					BaseSqlTransformer transform = ((BaseSqlTransformer) dialect);
					if (transform.createContext() != null) {
						quoting = transform.createContext();
					}
				} else if (dialect != null) {
					Database db = Database.createByName((String) dialect);
					quoting = db.getTransaction();
				}
			} catch (Exception ignore) {
			}
		}

		return quoting;
	}
}
