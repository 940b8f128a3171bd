package LorbeVel;

import java.sql.*;

/**
 * The result set metadata the driver hands out: stands in front of the driver's own ResultSetMetaData object and passes
 * every call to it; unwrap and isWrapperFor look through to that object.
 */
public class ResultSetMetaDataWrapper implements ResultSetMetaData, ProxyWrapper {
	private final ResultSetMetaData impl;

	public ResultSetMetaDataWrapper(ResultSetMetaData impl) {
		this.impl = impl;
	}

	@Override
	public Object getImpl() {
		return this.impl;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this.impl)) {
			return iface.cast(this.impl);
		}
		return this.impl.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this.impl) || this.impl.isWrapperFor(iface);
	}

	@Override
	public String getCatalogName(int column) throws SQLException {
		return impl.getCatalogName(column);
	}

	@Override
	public String getColumnClassName(int column) throws SQLException {
		return impl.getColumnClassName(column);
	}

	@Override
	public int getColumnCount() throws SQLException {
		return impl.getColumnCount();
	}

	@Override
	public int getColumnDisplaySize(int column) throws SQLException {
		return impl.getColumnDisplaySize(column);
	}

	@Override
	public String getColumnLabel(int column) throws SQLException {
		return impl.getColumnLabel(column);
	}

	@Override
	public String getColumnName(int column) throws SQLException {
		return impl.getColumnName(column);
	}

	@Override
	public int getColumnType(int column) throws SQLException {
		return impl.getColumnType(column);
	}

	@Override
	public String getColumnTypeName(int column) throws SQLException {
		return impl.getColumnTypeName(column);
	}

	@Override
	public int getPrecision(int column) throws SQLException {
		return impl.getPrecision(column);
	}

	@Override
	public int getScale(int column) throws SQLException {
		return impl.getScale(column);
	}

	@Override
	public String getSchemaName(int column) throws SQLException {
		return impl.getSchemaName(column);
	}

	@Override
	public String getTableName(int column) throws SQLException {
		return impl.getTableName(column);
	}

	@Override
	public boolean isAutoIncrement(int column) throws SQLException {
		return impl.isAutoIncrement(column);
	}

	@Override
	public boolean isCaseSensitive(int column) throws SQLException {
		return impl.isCaseSensitive(column);
	}

	@Override
	public boolean isCurrency(int column) throws SQLException {
		return impl.isCurrency(column);
	}

	@Override
	public boolean isDefinitelyWritable(int column) throws SQLException {
		return impl.isDefinitelyWritable(column);
	}

	@Override
	public int isNullable(int column) throws SQLException {
		return impl.isNullable(column);
	}

	@Override
	public boolean isReadOnly(int column) throws SQLException {
		return impl.isReadOnly(column);
	}

	@Override
	public boolean isSearchable(int column) throws SQLException {
		return impl.isSearchable(column);
	}

	@Override
	public boolean isSigned(int column) throws SQLException {
		return impl.isSigned(column);
	}

	@Override
	public boolean isWritable(int column) throws SQLException {
		return impl.isWritable(column);
	}
}
