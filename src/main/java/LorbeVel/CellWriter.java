package LorbeVel;

/**
 * Callback that receives cell values by index and named values by name.
 */
public interface CellWriter extends BaseCallback {

	void setCellText(int cell, String value);

	void setNamedIntText( String name, int cell, String value );
	
	void setCellBytes( int cell, byte[] value, boolean isAnsi, boolean unicode );

	void setRawBytes( byte[] value, boolean isError );
	
	void setCellFlag( int cell, String value );

	void setCellCode( int cell, String value );
	
	void setNamedText( String name, String value );
	
	void reset();

	void setNamedFlags(String string, boolean[] onPercent);

	void setNamedRecord(String string, String tableName, String columnName, String tableRowNumber, String  columnRowNumber, boolean isLast);

	void setCellPair(int cell, String value, String flag);
}
