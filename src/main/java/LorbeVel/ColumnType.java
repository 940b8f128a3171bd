package LorbeVel;

import java.util.Hashtable;

/**
 * The context in which expressions resolve their types and values: the connection, the value
 * converters for input and output, the type resolver, and the lookup of columns and aliases.
 */
public abstract class ColumnType {
	public abstract SchemaAccess getConnection();

	public abstract ValueConverter getInputConverter();

	public abstract ValueConverter getOutputConverter();

	public abstract Object getResultMetadata();

	public abstract TypeResolver getTypeResolver();

	/** The column an expression refers to; null when it refers to none. */
	public abstract Column resolveColumn(Expression2 expression) throws Exception;

	public abstract Object resolveAlias(AliasExpression alias) throws Exception;

	public abstract boolean isCaseSensitive();

	public abstract Hashtable<String, Object> getProperties();

	public SchemaAccess getSource() {
		return getConnection();
	}

	public Column findColumn(Expression2 expression) throws Exception {
		return resolveColumn(expression);
	}

	public Column find(Expression2 expression) throws Exception {
		return resolveColumn(expression);
	}

	/** The converter for values read from the source. */
	public ValueConverter getValueConverter() {
		return getOutputConverter();
	}

	public ValueConverter getConverter() {
		return getOutputConverter();
	}

	public Hashtable<String, Object> getParameters() {
		return getProperties();
	}

	/** The procedures of the source; none when the source is no driver connection. */
	public Procedure[] listProcedures(String catalog, String schema) throws Exception {
		return getConnection() instanceof Connection2
				? ((Connection2) getConnection()).getProcedures(catalog, schema, null) : new Procedure[0];
	}

	/** The parameters of the procedure; none when the source is no driver connection. */
	public Parameter2[] listProcedureParameters(String catalog, String schema, String procedure) throws Exception {
		return getConnection() instanceof Connection2
				? ((Connection2) getConnection()).getProcedureParameters(catalog, schema, procedure) : new Parameter2[0];
	}
}
