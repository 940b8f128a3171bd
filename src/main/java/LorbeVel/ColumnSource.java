package LorbeVel;

import java.sql.Types;

/**
 * Column metadata from either a column list (mode 0) or procedure parameters (mode 1). getColumns
 * is null in mode 1.
 */
class ColumnSource {
	private int mode;
	private ColumnList2 columns;

	private ProcedureParameters parameterMetaData;

	public ColumnSource(Column[] columns) {
		mode = 0;
		this.columns = new ColumnList2(columns);
	}

	public ColumnSource(ProcedureParameters group) {
		mode = 1;
		this.parameterMetaData = group;
	}

	public ColumnList2 getColumns() {
		return columns;
	}

	public int getColumnCount() {
		switch (mode) {
		case 0:
			return columns.getCount();
		case 1:
			return parameterMetaData.getCount();
		}

		return 0;
	}

	public String getString(int index, String value) throws ConnectorException {
		switch (mode) {
		case 0:
			return columns.getString(index, value);
		case 1:
			return parameterMetaData.getFieldValue(index, value);
		}

		return null;
	}

	public String getName(int index) throws ConnectorException {
		switch (mode) {
		case 0:
			return columns.getName(index);
		case 1:
			return parameterMetaData.getColumnName(index);
		}

		return null;
	}

	public int getType(int index) throws ConnectorException {
		switch (mode) {
		case 0:
			return columns.getType(index);
		case 1:
			return parameterMetaData.getDataType(index);
		}

		// Falls back to VARCHAR for an unknown mode.
		return Types.VARCHAR;
	}

}
