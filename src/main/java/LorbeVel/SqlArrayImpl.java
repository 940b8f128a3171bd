package LorbeVel;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import java.util.Map;

/**
 * Array backed by a list. getResultSet is not supported and throws UnsupportedOperationException.
 */
class SqlArrayImpl implements Array {

	private final int baseType;
	private final String baseTypeName;
	private final List<Object> elements;

	public SqlArrayImpl(int baseType, String baseTypeName, List<Object> elements) {
		this.baseType = baseType;
		this.baseTypeName = baseTypeName;
		this.elements = elements;
	}

	@Override
	public String getBaseTypeName() throws SQLException {
		return baseTypeName;
	}

	@Override
	public int getBaseType() throws SQLException {
		return baseType;
	}

	/**
	 * Type maps are ignored; every getArray variant returns the same typed slice.
	 */
	@Override
	public Object getArray() throws SQLException {
		return getSlice(1, elements.size());
	}

	@Override
	public Object getArray(Map<String, Class<?>> map) throws SQLException {
		return getSlice(1, elements.size());
	}

	@Override
	public Object getArray(long index, int count) throws SQLException {
		return getSlice(index, count);
	}

	@Override
	public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
		return getSlice(index, count);
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		throw new UnsupportedOperationException("ResultSet is not supported");
	}

	@Override
	public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
		throw new UnsupportedOperationException("ResultSet is not supported");
	}

	@Override
	public ResultSet getResultSet(long index, int count) throws SQLException {
		throw new UnsupportedOperationException("ResultSet is not supported");
	}

	@Override
	public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
		throw new UnsupportedOperationException("ResultSet is not supported");
	}

	/**
	 * Clears the list it was built with, so any other holder of that list sees it empty.
	 */
	@Override
	public void free() throws SQLException {
		elements.clear();
	}

	@Override
	public String toString() {
		return elements.toString();
	}

	/**
	 * The index is 1-based. An over-long count is clamped to the list size, so index 2 with count
	 * 10 over 3 elements gives elements 2..3. An index of 0 or below throws.
	 */
	private Object getSlice(long index, int count) throws SQLException {
		int start = (int) index - 1;
        int end = Math.min(start + count, elements.size());
        if (start < 0 || end > elements.size()) {
            throw new SQLException("Index out of bounds");
        }

        // The whole list is used as-is; otherwise a subList view is taken.
        List<Object> slice = start == 0 && end == elements.size() ? elements : elements.subList(start, end);

        // The array's element class follows baseType. An element of a different class makes
        // toArray throw ArrayStoreException.
        switch (baseType) {
		case Types.TINYINT:
			return slice.toArray(new Byte[0]);
		case Types.BIGINT:
			return slice.toArray(new Long[0]);
		case Types.LONGVARCHAR:
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.CLOB:
			return slice.toArray(new String[0]);
		case Types.NUMERIC:
		case Types.DECIMAL:
			return slice.toArray(new BigDecimal[0]);
		case Types.INTEGER:
			return slice.toArray(new Integer[0]);
		case Types.SMALLINT:
			return slice.toArray(new Short[0]);
		case Types.FLOAT:
			return slice.toArray(new Float[0]);
		case Types.DOUBLE:
			return slice.toArray(new Double[0]);
		case Types.BOOLEAN:
			return slice.toArray(new Boolean[0]);
		case Types.DATE:
			return slice.toArray(new Date[0]);
		case Types.TIME:
			return slice.toArray(new Time[0]);
		case Types.TIMESTAMP:
			return slice.toArray(new Timestamp[0]);
		default:
			return slice.toArray();
		}
	}

}
