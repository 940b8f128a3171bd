package LorbeVel;

class ResultMetadataAdapter {
	
	/**
	 * 0 means column-array metadata and 1 means cursor metadata; only the matching field is set,
	 * so the other stays null.
	 */
	private int kind;
	private ColumnList2 arrayMetadata;
	private ProcedureParameters cursorMetadata;
	 
	public ResultMetadataAdapter(Column[] columns) {
		kind = 0;
		arrayMetadata = new ColumnList2(columns);
	}
	
	public ResultMetadataAdapter(ProcedureParameters cursor) {
		kind = 1;
		cursorMetadata = cursor;
	}

	/**
	 * Returns null for cursor-based instances.
	 */
	public ColumnList2 getArrayMetadata() {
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
			case 0: return arrayMetadata.getColumnProperty(i,property);
			case 1: return cursorMetadata.getFieldValue(i,property);
			default: return null;
		}
	}
	
	public String getColumnName(int i) throws ConnectorException {
		switch(kind) {
			case 0: return arrayMetadata.getColumnName(i);
			case 1: return cursorMetadata.getColumnName(i);
			default: return null;
		}
	}

	public int getColumnType(int i) throws ConnectorException {
		switch(kind) {
			case 0: return arrayMetadata.getColumnType(i);
			// For cursor metadata this value comes from the parameter's precision, not a separate
			// type lookup.
			case 1: return cursorMetadata.getPrecision(i);
			default: return 12;
		}
	}
}
