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
	public String getParameterClassName(int param) throws SQLException {
		return impl.getParameterClassName(param);
	}

	@Override
	public int getParameterCount() throws SQLException {
		return impl.getParameterCount();
	}

	@Override
	public int getParameterMode(int param) throws SQLException {
		return impl.getParameterMode(param);
	}

	@Override
	public int getParameterType(int param) throws SQLException {
		return impl.getParameterType(param);
	}

	@Override
	public String getParameterTypeName(int param) throws SQLException {
		return impl.getParameterTypeName(param);
	}

	@Override
	public int getPrecision(int param) throws SQLException {
		return impl.getPrecision(param);
	}

	@Override
	public int getScale(int param) throws SQLException {
		return impl.getScale(param);
	}

	@Override
	public int isNullable(int param) throws SQLException {
		return impl.isNullable(param);
	}

	@Override
	public boolean isSigned(int param) throws SQLException {
		return impl.isSigned(param);
	}
}
