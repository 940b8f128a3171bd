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
}
