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
	public String getCatalogName(int p0) throws SQLException {
		return impl.getCatalogName(p0);
	}

	@Override
	public String getColumnClassName(int p0) throws SQLException {
		return impl.getColumnClassName(p0);
	}

	@Override
	public int getColumnCount() throws SQLException {
		return impl.getColumnCount();
	}

	@Override
	public int getColumnDisplaySize(int p0) throws SQLException {
		return impl.getColumnDisplaySize(p0);
	}

	@Override
	public String getColumnLabel(int p0) throws SQLException {
		return impl.getColumnLabel(p0);
	}

	@Override
	public String getColumnName(int p0) throws SQLException {
		return impl.getColumnName(p0);
	}

	@Override
	public int getColumnType(int p0) throws SQLException {
		return impl.getColumnType(p0);
	}

	@Override
	public String getColumnTypeName(int p0) throws SQLException {
		return impl.getColumnTypeName(p0);
	}

	@Override
	public int getPrecision(int p0) throws SQLException {
		return impl.getPrecision(p0);
	}

	@Override
	public int getScale(int p0) throws SQLException {
		return impl.getScale(p0);
	}

	@Override
	public String getSchemaName(int p0) throws SQLException {
		return impl.getSchemaName(p0);
	}

	@Override
	public String getTableName(int p0) throws SQLException {
		return impl.getTableName(p0);
	}

	@Override
	public boolean isAutoIncrement(int p0) throws SQLException {
		return impl.isAutoIncrement(p0);
	}

	@Override
	public boolean isCaseSensitive(int p0) throws SQLException {
		return impl.isCaseSensitive(p0);
	}

	@Override
	public boolean isCurrency(int p0) throws SQLException {
		return impl.isCurrency(p0);
	}

	@Override
	public boolean isDefinitelyWritable(int p0) throws SQLException {
		return impl.isDefinitelyWritable(p0);
	}

	@Override
	public int isNullable(int p0) throws SQLException {
		return impl.isNullable(p0);
	}

	@Override
	public boolean isReadOnly(int p0) throws SQLException {
		return impl.isReadOnly(p0);
	}

	@Override
	public boolean isSearchable(int p0) throws SQLException {
		return impl.isSearchable(p0);
	}

	@Override
	public boolean isSigned(int p0) throws SQLException {
		return impl.isSigned(p0);
	}

	@Override
	public boolean isWritable(int p0) throws SQLException {
		return impl.isWritable(p0);
	}
}
