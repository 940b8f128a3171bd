package LorbeVel;

import java.sql.*;

/**
 * The parameter metadata the driver hands out: stands in front of the driver's own ParameterMetaData object and passes
 * every call to it; unwrap and isWrapperFor look through to that object.
 */
public class ParameterMetaDataWrapper implements ParameterMetaData, ProxyWrapper {
	private final ParameterMetaData impl;

	public ParameterMetaDataWrapper(ParameterMetaData impl) {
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
	public String getParameterClassName(int p0) throws SQLException {
		return impl.getParameterClassName(p0);
	}

	@Override
	public int getParameterCount() throws SQLException {
		return impl.getParameterCount();
	}

	@Override
	public int getParameterMode(int p0) throws SQLException {
		return impl.getParameterMode(p0);
	}

	@Override
	public int getParameterType(int p0) throws SQLException {
		return impl.getParameterType(p0);
	}

	@Override
	public String getParameterTypeName(int p0) throws SQLException {
		return impl.getParameterTypeName(p0);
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
	public int isNullable(int p0) throws SQLException {
		return impl.isNullable(p0);
	}

	@Override
	public boolean isSigned(int p0) throws SQLException {
		return impl.isSigned(p0);
	}
}
