package LorbeVel;

import java.util.ArrayList;
import java.util.List;

final class ColumnsMetadataTask extends MetadataSourceBase {

	public ColumnsMetadataTask(BindingList bindings, ColumnSpec[] columns) {
		super(bindings, columns);
	}

	/** The only table whose columns are listed, when set; else the columns of every table. */
	String onlyTable;

	@Override
	public ResultSet2 execute() throws Exception {
		List results = new ArrayList();
		List tableNames = new ArrayList();
		for (NameTypePair dbEntry : getBindings().entries) {
			// When onlyTable is set it is used as the only table name, and the tables are
			// not listed.
			if (onlyTable != null && onlyTable.length() > 0) {
				tableNames.add(onlyTable);
			} else {
				EntityMetadata[] tables = new EntityMetadata[0];
				try {
					tables = dbEntry.type.getConnection().findTables(null, null, null);
				} catch (Exception e) {
					if (reportSink != null) {
						reportSink.logNamedMessage(0, label, StringUtils.errorMessage(e));
					}
				}
				for (EntityMetadata table : tables) {
					tableNames.add(table.getTableName());
				}
			}
			for (Object tableNameObj : tableNames) {
				String tableName = (String) tableNameObj;
				ColumnSpec[] columns = new ColumnSpec[0];
				try {
					columns = dbEntry.type.getConnection().findColumns(null, null, tableName);
				} catch (Exception e) {
					if (reportSink != null) {
						reportSink.logNamedMessage(0, label, StringUtils.errorMessage(e));
					}
				}
				// Ordinal positions start at 1 within each table.
				int position = 1;
				for (ColumnSpec column : columns) {
					results.add(columnRow(dbEntry, column, position++));
				}
			}
			// Cleared so that names from one database are not carried into the next.
			tableNames.clear();
		}
		return new ListResult(this.columns, results, source);
	}

	/**
	 * Builds a row in MySQL information_schema form. Catalog, character set and collation are
	 * fixed values.
	 */
	private Parameters columnRow(NameTypePair dbEntry, ColumnSpec column, int position) throws ODataException {
		Parameters values = RecordFactory.createEmpty();
		values.put("TABLE_CATALOG", "def");
		values.put("TABLE_SCHEMA", dbEntry.name);
		values.put("TABLE_NAME", column.getTable());
		values.put("COLUMN_NAME", column.getColumn());
		values.put("ORDINAL_POSITION", position + "");
		// IS_NULLABLE comes from isSearchable and COLUMN_KEY from isFixedScale.
		if (column.isSearchable()) {
			values.put("IS_NULLABLE", "YES");
		} else {
			values.put("IS_NULLABLE", "NO");
		}
		int type = column.getDataType();
		int[] dims = new int[2];
		// dims is filled with precision and scale. A value of -1 leaves that column out.
		values.put("DATA_TYPE", MySqlTypes.typeNameAndSize(type, dims));
		int length = column.getPrecision();
		values.put("CHARACTER_MAXIMUM_LENGTH", length + "");
		values.put("CHARACTER_OCTET_LENGTH", length + "");
		if (dims[0] != -1) {
			values.put("NUMERIC_PRECISION", dims[0] + "");
		}
		if (dims[1] != -1) {
			values.put("NUMERIC_SCALE", dims[1] + "");
		}
		values.put("CHARACTER_SET_NAME", "utf8");
		values.put("COLLATION_NAME", "utf8_general_ci");
		values.put("COLUMN_TYPE", MySqlTypes.mysqlColumnType(type, length, dims[0], dims[1], false));
		if (column.isFixedScale()) {
			values.put("COLUMN_KEY", "PRI");
		} else {
			values.put("COLUMN_KEY", "");
		}
		values.put("EXTRA", "");
		values.put("PRIVILEGES", "select,insert,update,references");
		values.put("COLUMN_COMMENT", "");
		return values;
	}

}
