package cdata.jdbc.api;

import LorbeVel.AbstractParameterMetaData;
import LorbeVel.FunctionParameter;
import LorbeVel.ProcedureParameters;
import LorbeVel.SqlErrors;
import LorbeVel.TypeNames;

import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parameter metadata of a callable statement, from the procedure's declared parameters: inputs,
 * input/outputs, outputs and the return value (result columns are not parameters). Package-private
 * construction; built only by the class factory.
 */
public class APICallableParameterMetaData implements ParameterMetaData {
	private final List<FunctionParameter> parameters = new ArrayList<FunctionParameter>();

	APICallableParameterMetaData(ProcedureParameters procParams) throws SQLException {
		if (procParams != null) {
			for (FunctionParameter parameter : procParams.toArray()) {
				// A result column of the procedure is not a parameter.
				if (parameter.getDirection() != DatabaseMetaData.procedureColumnResult) {
					this.parameters.add(parameter);
				}
			}
		}
	}

	private FunctionParameter parameter(int param) throws SQLException {
		if (param < 1 || param > this.parameters.size()) {
			throw SqlErrors.create("Index out of range: The 'param' must be between 1 and " + this.parameters.size() + ".");
		}
		return this.parameters.get(param - 1);
	}

	@Override
	public int getParameterCount() throws SQLException {
		return this.parameters.size();
	}

	@Override
	public int isNullable(int param) throws SQLException {
		return parameter(param).isNullable() ? ParameterMetaData.parameterNullable : ParameterMetaData.parameterNoNulls;
	}

	@Override
	public boolean isSigned(int param) throws SQLException {
		return AbstractParameterMetaData.isSignedType(getParameterType(param));
	}

	@Override
	public int getPrecision(int param) throws SQLException {
		return parameter(param).getPrecision();
	}

	@Override
	public int getScale(int param) throws SQLException {
		return parameter(param).getScale();
	}

	@Override
	public int getParameterType(int param) throws SQLException {
		return parameter(param).getDataType();
	}

	@Override
	public String getParameterTypeName(int param) throws SQLException {
		// the SQL name of its type, as getProcedureColumns gives it (its own type name is the script's)
		return TypeNames.typeName(getParameterType(param));
	}

	@Override
	public String getParameterClassName(int param) throws SQLException {
		return AbstractParameterMetaData.className(getParameterType(param));
	}

	/** Declared 1 in, 2 in/out, 4 out as in JDBC; the return value (5) is read as an output. */
	@Override
	public int getParameterMode(int param) throws SQLException {
		switch (parameter(param).getDirection()) {
			case DatabaseMetaData.procedureColumnIn:
				return ParameterMetaData.parameterModeIn;
			case DatabaseMetaData.procedureColumnInOut:
				return ParameterMetaData.parameterModeInOut;
			case DatabaseMetaData.procedureColumnOut:
			case DatabaseMetaData.procedureColumnReturn:
				return ParameterMetaData.parameterModeOut;
			default:
				return ParameterMetaData.parameterModeUnknown;
		}
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw SqlErrors.create("The parameter metadata is not a wrapper for " + iface.getName() + ".");
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
