package LorbeVel;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The buffered rows of a bulk insert as a JDBC result set, the form a database's bulk copy reads
 * its source rows in: read forward, with the metadata of the rows' columns.
 */
class Update extends DriverResultSet {
	private ResultSetMetaData metaData;

	/** The rows, bound for the database behind the given connection. */
	Update(ResultSet2 rows, SchemaAccess target) throws SQLException {
		super(rows instanceof CacheResultSet ? (CacheResultSet) rows : new AbstractStatement.StreamedRows(rows), null);
	}

	/** Described from the rows' own column specifications. */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		if (this.metaData == null) {
			ColumnSpec[] specs;
			try {
				specs = this.rows.getColumns();
			} catch (Exception e) {
				throw SqlErrors.toSqlException(e);
			}
			Column[] columns = new Column[specs == null ? 0 : specs.length];
			for (int i = 0; i < columns.length; i++) {
				columns[i] = new Column(specs[i].getColumn(), specs[i].getDataType(), specs[i].getPrecision());
				columns[i].setInfo(new ColumnInfo(specs[i]));
			}
			this.metaData = new AbstractResultSetMetaData(null, columns, null) {
			};
		}
		return this.metaData;
	}
}
