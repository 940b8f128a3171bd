package LorbeVel;

import java.util.Vector;

/**
 * Holds per-table parse state: the row cursor, the rows, and the column and key maps.
 */
class TableState extends BaseAttribute
{
	public int rowIndex;
	
	public Vector rows = new Vector();

	public TextBuffer3 columnMap = new TextBuffer3();

	public TextBuffer3 keyMap = new TextBuffer3();
	
	
	public TableState()
	{
		this.rowIndex = 0;
	}
}
