package LorbeVel;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameter metadata of a prepared statement: one input parameter per marker, typed by the
 * column the parameter is bound to when the statement names one, else by the parameter itself.
 * Parameter indexes are 1-based.
 */
public abstract class AbstractParameterMetaData implements ParameterMetaData {
	protected final List<Parameter> parameters;

	protected final ColumnList2 columns;

	protected AbstractParameterMetaData(List<Parameter> parameters, ColumnList2 columns) throws SQLException {
		this.parameters = parameters == null ? new ArrayList<Parameter>() : parameters;
		this.columns = columns;
	}

	private Parameter parameter(int param) throws SQLException {
		if (param < 1 || param > this.parameters.size()) {
			throw SqlErrors.create(ErrorMessage.format("{0} out of range: The '{1}' must be between {2} and {3}.",
					"Index", "param", 1, this.parameters.size()));
		}
		return this.parameters.get(param - 1);
	}

	/** The column the parameter is bound to, or null. */
	private ColumnSpec column(int param) throws SQLException {
		Parameter parameter = parameter(param);
		if (this.columns == null || parameter.getName() == null) {
			return null;
		}
		return this.columns.findColumn(parameter.getName());
	}

	@Override
	public int getParameterCount() throws SQLException {
		return this.parameters.size();
	}

	@Override
	public int isNullable(int param) throws SQLException {
		ColumnSpec column = column(param);
		if (column == null) {
			return ParameterMetaData.parameterNullableUnknown;
		}
		return column.isNullable() ? ParameterMetaData.parameterNullable : ParameterMetaData.parameterNoNulls;
	}

	@Override
	public boolean isSigned(int param) throws SQLException {
		ColumnSpec column = column(param);
		return isSignedType(getParameterType(param)) && (column == null || !column.isUnsigned());
	}

	@Override
	public int getPrecision(int param) throws SQLException {
		ColumnSpec column = column(param);
		return column == null ? 0 : column.getPrecision();
	}

	@Override
	public int getScale(int param) throws SQLException {
		ColumnSpec column = column(param);
		return column == null ? 0 : column.getScale();
	}

	@Override
	public int getParameterType(int param) throws SQLException {
		ColumnSpec column = column(param);
		return column == null ? parameter(param).getDataType() : column.getDataType();
	}

	@Override
	public String getParameterTypeName(int param) throws SQLException {
		return TypeNames.typeName(getParameterType(param));
	}

	@Override
	public String getParameterClassName(int param) throws SQLException {
		return className(getParameterType(param));
	}

	@Override
	public int getParameterMode(int param) throws SQLException {
		parameter(param);
		return ParameterMetaData.parameterModeIn;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw SqlErrors.create(ErrorMessage.format("The parameter metadata is not a wrapper for {0}.", iface.getName()));
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	/** Whether values of the JDBC type are numbers, which carry a sign. */
	public static boolean isSignedType(int type) {
		return SqlTypes.isNumeric(type) || SqlTypes.isDecimal(type);
	}

	/** The Java class the driver reads and takes values of the JDBC type as. */
	public static String className(int type) {
		switch (type) {
			case Types.BIT:
			case Types.BOOLEAN:
				return Boolean.class.getName();
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				return Integer.class.getName();
			case Types.BIGINT:
				return Long.class.getName();
			case Types.REAL:
				return Float.class.getName();
			case Types.FLOAT:
			case Types.DOUBLE:
				return Double.class.getName();
			case Types.NUMERIC:
			case Types.DECIMAL:
				return java.math.BigDecimal.class.getName();
			case Types.DATE:
				return java.sql.Date.class.getName();
			case Types.TIME:
				return java.sql.Time.class.getName();
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				return java.sql.Timestamp.class.getName();
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				return byte[].class.getName();
			case Types.ARRAY:
				return java.sql.Array.class.getName();
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.CLOB:
			case Types.NCLOB:
				return String.class.getName();
			default:
				return Object.class.getName();
		}
	}
}
