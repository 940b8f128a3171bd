package LorbeVel;

class NamedValueFactory implements ValueFactory
{
	private final HttpTrigger context;

	public NamedValueFactory(HttpTrigger context)
	{
		this.context = context;
	}

	@Override
	public ConnectionSettings2 create(String stmtSql)
	{
		return new ConnectionSettings2(stmtSql);
	}

	@Override
	public void apply(ConnectionSettings2 value)
	{
		// Binds each new settings object to the HttpTrigger passed at construction.
		value.register(context);
	}
}
