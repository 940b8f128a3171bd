package LorbeVel;

/**
 * Parsed form of a cache statement. At most one of the flags, the name or the connection limit is
 * set by parse; the rest keep their defaults.
 */
public class CacheStatement extends Node
{
	private boolean schemaCache = false;
	private boolean connectionCache = false;
	private String cacheName = null;
	/**
	 * -1 means no MAX CONNECTIONS clause was parsed.
	 */
	private int maxConnections = -1;

	public CacheStatement(Tokenizer tokenizer, BaseSqlTransformer context) throws Exception
	{
		super(context);
		this.parse(tokenizer);
	}

	/**
	 * Used only by clone, which fills every field through copyFrom.
	 */
	private CacheStatement(BaseSqlTransformer context)
	{
		super(context);
	}

	public void parse(Tokenizer tokenizer) throws Exception
	{
		ColumnSet colSet;

		tokenizer.getFirstItem(); // Get the command
		colSet = tokenizer.getNextItem();
		// The word after the command picks the form. Any word other than CONNECTION, SCHEMA or MAX
		// is taken as the cache name.
		if (colSet.matches("CONNECTION"))
		{
			tokenizer.getFirstItem();
			tokenizer.setName("SCHEMA");
			tokenizer.setName("CACHE");
			this.connectionCache = true;
		}
		else if (colSet.matches("SCHEMA"))
		{
			tokenizer.getFirstItem();
			tokenizer.setName("CACHE");
			this.schemaCache = true;
		}
		else if (colSet.matches("MAX"))
		{
			tokenizer.getFirstItem();
			tokenizer.setName("CONNECTIONS");
			try
			{
				// A non-integer value, or one outside the int range, becomes a syntax error that
				// quotes the offending token.
				colSet = tokenizer.getFirstItem(); // Get the maximum number of connections
				this.maxConnections = Integer.parseInt(colSet.value);
			}
			catch (Exception exp)
			{
				throw tokenizer.getError(Messages2.format("Syntax error near [{0}]. Expected an integer value.", new Object[] { colSet.value }));
			}
		}
		else
		{
			tokenizer.getFirstItem();
			this.cacheName = colSet.value;
			// The statement must not have ended after the name, otherwise it is rejected as a
			// syntax error.
			if (!tokenizer.isOpen())
			{
				throw tokenizer.getError(Messages2.format("Syntax error near [{0}]", new Object[] { colSet.value }));
			}
		}
	}

	public boolean isSchemaCache()
	{
		return this.schemaCache;
	}

	public boolean isConnectionCache()
	{
		return this.connectionCache;
	}

	public String getCacheName()
	{
		return this.cacheName;
	}

	public int getMaxConnections()
	{
		return this.maxConnections;
	}

	@Override
	public Object clone()
	{
		// A null context is passed because copyFrom overwrites the state taken from the source.
		CacheStatement result = new CacheStatement(null);
		result.copyFrom(this);
		return result;
	}

	@Override
	protected void copyFrom(AbstractDatabaseCatalog otherObject)
	{
		super.copyFrom(otherObject);

		CacheStatement copySource = (CacheStatement)otherObject;
		this.schemaCache = copySource.schemaCache;
		this.maxConnections = copySource.maxConnections;
		this.connectionCache = copySource.connectionCache;
		this.cacheName = copySource.cacheName;
	}

	@Override
	public void execute(NodeVisitor2 visitor) throws Exception
	{
	}
}
