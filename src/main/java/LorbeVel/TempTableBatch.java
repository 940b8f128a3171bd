package LorbeVel;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A prepared INSERT's batch run as one bulk statement, the way the bulk writers send rows
 * (InsertCommand.bulkInsertRows): the rows go into the connection's in-memory table
 * {@code <table>#TEMP}, then {@code INSERT INTO <table> (columns) SELECT columns FROM <table>#TEMP}
 * runs once, which an API Server resource sends as {@code $batch} requests of BatchSize parts
 * (ODataEntryWriter); each row's count is the AffectedRows of its status row in LastResultInfo.
 */
final class TempTableBatch {
	private TempTableBatch() {
	}

	/**
	 * Runs the batch's rows through the statement's connection; null (nothing run) when the
	 * connection is no API Server resource (only its OData insert reads the rows of a #TEMP table; a
	 * table script gets no values from it) or the statement is no INSERT of one VALUES row whose
	 * values are the markers of its columns, in order.
	 */
	static int[] insert(AbstractStatement statement, Connection2 connection, String sql, List<TreeMap<Integer, Param>> rows)
			throws SQLException {
		if (!ApiServerSupport.isApiServerUrl(connection))
			return null;
		InsertStatement insert;
		try {
			insert = ExprParser.parse(sql).getInsertStatement();
		} catch (Exception e) {
			return null; // the statement runs row by row, which reports its error
		}
		if (insert == null || insert.getSource() != null || rows.isEmpty() || insert.createItems().size() != rows.get(0).size())
			return null;
		ColumnList<Column> columns = insert.createItems();
		Expression table = insert.getSchema();
		Expression temp = ExpressionUtils.resolveName(table);
		BulkRowsManager tables = connection.getBulkRowsManager();
		int[] counts = new int[rows.size()];
		int done = 0;
		try {
			ColumnSpec[] specs = new ColumnSpec[columns.size()];
			for (int i = 0; i < specs.length; i++)
				specs[i] = new ColumnSpec(columns.get(i).getName(), rows.get(0).get(i + 1).getDataType(), 2000);
			BulkTable rowsTable = tables.createTable(temp, specs);
			ConverterRegistry converter = connection.getBinaryConverter();
			for (TreeMap<Integer, Param> row : rows) {
				Vector<Object> values = new Vector<Object>();
				for (Param value : row.values())
					values.add(converter.convert(value.getValue()));
				rowsTable.addRows(values);
			}
			tables.createResultsTable();
			Database db = Database.createDefault();
			statement.run("INSERT INTO " + db.buildValueSql(table) + " (" + db.buildSelectSql(columns) + ") SELECT "
					+ db.buildSelectSql(columns) + " FROM " + db.buildValueSql(temp), null, AbstractStatement.QUERY);
			Parameters[] status = tables.readRows(BulkRowsManager.lastResultInfo);
			for (; done < counts.length; done++) {
				if (done < status.length && !StringUtils.toBoolean(status[done].get("Success"), false))
					throw SqlErrors.create(StringUtils.defaultIfEmpty(status[done].get("ErrorMessage"), "An unknown exception occurred."));
				// A status row with no count, or a negative one, counts 1, as InsertCommand counts them; a
				// row without a status row has no count.
				int count = done < status.length ? StringUtils.toInt(status[done].get("AffectedRows"), 1) : Statement.SUCCESS_NO_INFO;
				counts[done] = done < status.length && count < 0 ? 1 : count;
			}
			return counts;
		} catch (Exception e) {
			SQLException error = e instanceof SQLException ? (SQLException) e : SqlErrors.toSqlException(e);
			int[] partial = new int[done];
			System.arraycopy(counts, 0, partial, 0, done);
			throw new BatchUpdateException(error.getMessage(), error.getSQLState(), error.getErrorCode(), partial, error);
		} finally {
			tables.dropTable(temp);
		}
	}
}
