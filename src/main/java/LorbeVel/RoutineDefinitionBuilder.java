package LorbeVel;

/**
 * Builds the parameter list of a routine the way MySQL shows it (mysql.proc param_list and
 * INFORMATION_SCHEMA.ROUTINES): "IN a INT, OUT b VARCHAR(255)". Only the parameters of the set
 * routine are taken; result columns and the return value are no parameters.
 */
final class RoutineDefinitionBuilder {
	private String routineName;
	private Parameter2[] parameters = new Parameter2[0];

	void setRoutineName(String routineName) {
		this.routineName = routineName;
	}

	void setParameters(Parameter2[] parameters) {
		this.parameters = parameters == null ? new Parameter2[0] : parameters;
	}

	String build() {
		StringBuilder list = new StringBuilder();
		for (Parameter2 parameter : parameters) {
			String mode = parameter.getColumnType() == java.sql.DatabaseMetaData.procedureColumnIn ? "IN" : parameter.getColumnType() == java.sql.DatabaseMetaData.procedureColumnInOut ? "INOUT"
					: parameter.getColumnType() == java.sql.DatabaseMetaData.procedureColumnOut ? "OUT" : null;
			if (mode == null || (routineName != null && parameter.getProcedureName() != null
					&& !routineName.equalsIgnoreCase(parameter.getProcedureName())))
				continue;
			if (list.length() > 0)
				list.append(", ");
			list.append(mode).append(' ').append(parameter.getName()).append(' ').append(parameter.getTypeName());
			if (parameter.getDataType() == java.sql.Types.VARCHAR && parameter.getLength() > 0)
				list.append('(').append(parameter.getLength()).append(')');
		}
		return list.toString();
	}
}
