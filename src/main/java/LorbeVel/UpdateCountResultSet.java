package LorbeVel;

/**
 * The result of a statement that changed rows: no columns and no rows, only the number of rows
 * changed.
 */
public class UpdateCountResultSet implements ResultSet2 {
	private final int updateCount;

	public UpdateCountResultSet(int updateCount) {
		this.updateCount = updateCount;
	}

	@Override
	public ColumnSpec[] getColumns() throws Exception {
		return new ColumnSpec[0];
	}

	@Override
	public boolean next() throws Exception {
		return false;
	}

	@Override
	public int getUpdateCount() throws Exception {
		return updateCount;
	}
}
