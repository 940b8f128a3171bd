package LorbeVel;

/** Represents column information.
 */
public class ColumnInfo {

	private ColumnSpec column;

	public String alias;

	public String name;

	public boolean visible;

	public String extension;

	/**
	 * Creates a new instance of the ColumnInfo class.
	 * @param column The column.
	 */
	public ColumnInfo(final ColumnSpec column) {
		// New columns start visible with an empty alias; name and extension stay null until set.
		this.alias = "";
		this.visible = true;
		this.column = column;
	}

	public ColumnSpec getColumn() {
		return this.column;
	}

	public void setColumn(final ColumnSpec value) {
		this.column = value;
	}

}
