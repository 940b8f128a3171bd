package LorbeVel;

/**
 * The result of a query sent to a database: rows read through a JDBC result, possibly followed
 * by further results of the same statement.
 */
public interface QueryResult extends ResultSet2 {
	/** The value of the column in the current row read as the given JDBC type. */
	Object readTypedValue(int columnIndex, int sqlType) throws Exception;

	int getRowIndex() throws Exception;

	void setListener(ResultHandler listener);

	/** Moves to the next result of the statement; false when there is none. */
	boolean nextResultSet() throws Exception;

	/** True when the rows may be kept in the result cache. */
	boolean isCacheable();

	@Override
	default Object getValue(int column, int sqlType) throws Exception {
		return readTypedValue(column, sqlType);
	}

	@Override
	default void setResultHandler(ResultHandler handler) {
		setListener(handler);
	}
}
