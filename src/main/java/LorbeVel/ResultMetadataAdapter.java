package LorbeVel;

import java.sql.Types;

class ResultMetadataAdapter {
	
	/**
	 * 0 means column-array metadata and 1 means cursor metadata; only the matching field is set,
	 * so the other stays null.
	 */
	private int kind;
	private ColumnArrayMetadata arrayMetadata;
	private ProcedureParameters cursorMetadata;
	 
	public ResultMetadataAdapter(ColumnSpec[] columns) {
		kind = 0;
		arrayMetadata = new ColumnArrayMetadata(columns);
	}
	
	public ResultMetadataAdapter(ProcedureParameters cursor) {
		kind = 1;
		cursorMetadata = cursor;
	}

	/**
	 * Returns null for cursor-based instances.
	 */
	public ColumnArrayMetadata getArrayMetadata() {
		return arrayMetadata;
	}

	public int getColumnCount() {
		switch(kind) {
			case 0: return arrayMetadata.getColumnCount();
			case 1: return cursorMetadata.getCount();
			default: return 0;
		}
	}
	
	public String getColumnProperty(int i, String property) throws ConnectorException {
		switch(kind) {
			case 0: return arrayMetadata.getAttribute(i,property);
			case 1: return cursorMetadata.getFieldValue(i,property);
			default: return null;
		}
	}
	
	public String getColumnName(int i) throws ConnectorException {
		switch(kind) {
			case 0: return arrayMetadata.getName(i);
			case 1: return cursorMetadata.getColumnName(i);
			default: return null;
		}
	}

	public int getColumnType(int i) throws ConnectorException {
		switch(kind) {
			case 0: return arrayMetadata.get(i).getDataType();
			case 1: return cursorMetadata.getDataType(i);
			default: return Types.VARCHAR;
		}
	}
}
