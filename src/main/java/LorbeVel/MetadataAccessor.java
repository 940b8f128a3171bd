package LorbeVel;

import java.util.Hashtable;

/**
 * The column type expressions over a known set of columns are typed in: a column resolves by
 * name against the given columns; converters and settings come from the connection.
 */
class MetadataAccessor extends ColumnType
{
	private final ConnectionContext2 connection;
	private final AbstractDatabaseCatalog statement;
	private final ColumnSpec[] columns;
	private final Hashtable<String, Object> properties = new Hashtable<String, Object>();

	MetadataAccessor(ConnectionContext2 connection, AbstractDatabaseCatalog statement, ColumnSpec[] columns)
	{
		this.connection = connection;
		this.statement = statement;
		this.columns = columns;
	}

	@Override
	public SchemaAccess getConnection()
	{
		return this.connection == null ? null : this.connection.getServices();
	}

	@Override
	public ValueConverter getInputConverter()
	{
		Connection2 services = this.connection == null ? null : this.connection.getServices();
		return services == null ? new DefaultValueConverter() : services.getValueParser();
	}

	@Override
	public ValueConverter getOutputConverter()
	{
		Connection2 services = this.connection == null ? null : this.connection.getServices();
		return services == null ? new DefaultValueConverter() : services.getValueConverter();
	}

	/** The statement the expressions belong to. */
	@Override
	public Object getResultMetadata()
	{
		return this.statement;
	}

	@Override
	public TypeResolver getTypeResolver()
	{
		return new ReflectiveResolver();
	}

	@Override
	public Column resolveColumn(Expression2 expression) throws Exception
	{
		if (this.columns == null)
			return null;
		for (ColumnSpec spec : this.columns)
		{
			if (StringUtils.equalsIgnoreCase(spec.getColumn(), expression.getColumnName()))
			{
				Column column = new Column(spec.getColumn(), spec.getColumn(), false);
				column.setInfo(new ColumnInfo(spec));
				return column;
			}
		}
		return null;
	}

	/** An alias names no column of the set. */
	@Override
	public Object resolveAlias(AliasExpression alias)
	{
		return null;
	}

	@Override
	public boolean isCaseSensitive()
	{
		return this.connection != null && this.connection.getBoolean(ConnectionProperty2.CaseSensitive, false);
	}

	/** Sets a provider option for the expressions typed here, kept among the named values under the option's name. */
	public void set(ConnectionProperty2 option, Object value)
	{
		this.properties.put(option.name(), value);
	}

	/** The named values expressions may read. */
	@Override
	public Hashtable<String, Object> getProperties()
	{
		return this.properties;
	}
}
