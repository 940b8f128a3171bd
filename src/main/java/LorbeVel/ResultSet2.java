package LorbeVel;

/**
 * A result of rows that the engine reads forward with next(). Column indexes are 0-based.
 * Optional operations (scrolling, row counts, progress handlers) have defaults for results that
 * do not support them.
 */
public interface ResultSet2 {
	ColumnSpec[] getColumns() throws Exception;

	boolean next() throws Exception;

	/** Releases what the result holds; results holding nothing have nothing to release. */
	default void close() throws Exception {
	}

	/** The value of the column in the current row; implementations provide this or getValue. */
	default Object getObject(int column) throws Exception {
		return getValue(column);
	}

	default Object getValue(int column) throws Exception {
		return getObject(column);
	}

	/** The value of the column in the current row converted to the given JDBC type. */
	default Object getValue(int column, int sqlType) throws Exception {
		return new DefaultValueConverter().getObject(getValue(column), sqlType, -1, null);
	}

	default Object getConverted(int column, int sqlType) throws Exception {
		return getValue(column, sqlType);
	}

	default ColumnSpec[] getMetadata() throws Exception {
		return getColumns();
	}

	default ColumnSpec[] getColumnSpecs() throws Exception {
		return getColumns();
	}

	default int getColumnCount() throws Exception {
		return getColumns().length;
	}

	/** The number of rows, or -1 when it is not known before reading. */
	default int getRowCount() throws Exception {
		return -1;
	}

	default int getTotalRows() throws Exception {
		return getRowCount();
	}

	/** The number of rows changed by the statement, or -1 for a query. */
	default int getUpdateCount() throws Exception {
		return -1;
	}

	default int getAffectedRows() throws Exception {
		return getUpdateCount();
	}

	/** Moves to the next row; results that are read forward only use next. */
	default boolean hasNext() throws Exception {
		return next();
	}

	/** The JDBC type of the result (java.sql.ResultSet.TYPE_*); a result is read forward only unless it says otherwise. */
	default int getType() {
		return java.sql.ResultSet.TYPE_FORWARD_ONLY;
	}

	/** Forward-only results cannot move back. */
	default boolean previous() throws Exception {
		return false;
	}

	/** Forward-only results cannot move to a given row. */
	default boolean absolute(int row) throws Exception {
		return false;
	}

	default boolean moveTo(int row) throws Exception {
		return absolute(row);
	}

	default boolean seek(int row) throws Exception {
		return absolute(row);
	}

	default boolean isReady() throws Exception {
		return true;
	}

	/** Results without a row limit ignore it. */
	default void setMaxRows(int maxRows) throws Exception {
	}

	/** Results that report no progress ignore the handler. */
	default void setResultHandler(ResultHandler handler) {
	}

	default void setHandler(ResultHandler handler) {
		setResultHandler(handler);
	}

	default void setContext(ResultHandler handler) {
		setResultHandler(handler);
	}

	default void release() throws Exception {
		close();
	}
}
