package LorbeVel;

/**
 * Base of the queries that list the metadata of the MySQL protocol server (INFORMATION_SCHEMA and
 * mysql tables): the bound schemas the rows are read from (none for tables that do not depend on
 * them), the columns of the result, and the converter its values are read through.
 */
abstract class MetadataSourceBase {
	private final BindingList bindings;
	protected final ColumnSpec[] columns;
	protected final ConverterRegistry source = new ConverterRegistry();
	/** Where errors met while listing are logged (none when null), under the label. */
	protected ReportSink reportSink;
	protected String label = getClass().getSimpleName();

	protected MetadataSourceBase(BindingList bindings, ColumnSpec[] columns) {
		this.bindings = bindings;
		this.columns = columns;
	}

	/** The bound schemas; null for a query that does not read them. */
	protected BindingList getBindings() {
		return bindings;
	}

	/** Runs the query and gives its rows. */
	public abstract ResultSet2 execute() throws Exception;
}
