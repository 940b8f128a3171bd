package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists stored procedures from each binding as rows shaped like MySQL's
 * INFORMATION_SCHEMA.ROUTINES.
 */
final class RoutineListQuery extends MetadataSourceBase {

	private RoutineDefinitionBuilder definitionBuilder;

	/**
	 * Creates a new instance of the RoutineListQuery class.
	 * @param bindings The bindings.
	 * @param info The connection information.
	 * @throws Exception
	 */
	public RoutineListQuery(final BindingList bindings, final ColumnSpec[] info) throws Exception {
		super(bindings, info);

		// Create the routine definition builder.
		this.definitionBuilder = new RoutineDefinitionBuilder();
	}

	/** Execute catalog query to physical schema table. */
	@Override
	public ResultSet2 execute() throws Exception {

		List<Parameters> output = new ArrayList<Parameters>();

		// Process the binding entries.
		for (NameTypePair schemaDef : getBindings().entries) {

			// Get the list of physical procedures.
			Procedure[] procs = new Procedure[0];

			// When listing fails the error is logged and the schema adds no rows, so one bad
			// schema does not stop the others.
			try {
				procs = schemaDef.type.listProcedures((String) null, (String) null);
			} catch (Exception exc) {

				// Get the exception information.
				String info = StringUtil.stackTraceOf(exc);

				// Log the error.
				if (this.reportSink != null) {
					this.reportSink.logNamedMessage(0, this.label, info);
				}
			}

			// Process the list of procedures.
			for (Procedure proc : procs) {

				Parameter2[] parameters = new Parameter2[0];

				// When parameters cannot be listed the routine is still returned, with a
				// definition built from no parameters.
				try {
					parameters = schemaDef.type.listProcedureParameters(null, null, proc.getName());
				} catch (Exception exc) {

					// Get the exception information.
					String info = StringUtil.stackTraceOf(exc);

					// Log the error.
					if (this.reportSink != null) {
						this.reportSink.logNamedMessage(0, this.label, info);
					}
				}

				Parameters row = this.buildRoutineRow(schemaDef, proc, parameters);

				output.add(row);
			}
		}

		return new ListResult(this.columns, output, this.source);
	}

	/**
	 * Apart from names, type and comment, all fields are fixed values, as every entry is reported
	 * as a SQL procedure.
	 */
	private Parameters buildRoutineRow(final NameTypePair schemaDef, final Procedure proc,
			final Parameter2[] parameters) throws ODataException {

		// Create a row that represents the routine.
		Parameters row = ConfigFactory.createEmpty();

		// Configure the row.
		row.put("SPECIFIC_NAME", proc.getName());
		row.put("ROUTINE_CATALOG", "def");
		row.put("ROUTINE_SCHEMA", schemaDef.name);
		row.put("ROUTINE_NAME", proc.getName());
		row.put("ROUTINE_TYPE", "PROCEDURE");
		row.put("DATA_TYPE", proc.getDataType());
		row.put("ROUTINE_BODY", "SQL");

		// Build the routine definition.
		this.definitionBuilder.setRoutineName(proc.getName());
		this.definitionBuilder.setParameters(parameters);
		row.put("ROUTINE_DEFINITION", this.definitionBuilder.build());

		row.put("PARAMETER_STYLE", "SQL");
		row.put("IS_DETERMINISTIC", "YES");
		row.put("SQL_DATA_ACCESS", "CONTAINS SQL");
		row.put("SECURITY_TYPE", "INVOKER");
		row.put("SQL_MODE", "STRICT_TRANS_TABLES,NO_AUTO_CREATE_USER,NO_ENGINE_SUBSTITUTION");
		row.put("ROUTINE_COMMENT", proc.getComment());
		row.put("CHARACTER_SET_CLIENT", "utf8");
		row.put("COLLATION_CONNECTION", "utf8_general_ci");
		row.put("DATABASE_COLLATION", "utf8_general_ci");

		return row;
	}
}
