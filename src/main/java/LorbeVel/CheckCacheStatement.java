package LorbeVel;

/**
 * An instance of this represents a CHECKCACHE statement that checks the cache
 * against its data source.
 */
public class CheckCacheStatement extends Node 
{
	// Repair
	private boolean repair = false;	
	
	// Against
	private boolean against = false;
	// Skip clause	
	private boolean deleted = false;	
	// Skip modified
	private boolean modified = false;
	// Start clause
	private Expression2 startClause;
	// End clause
	private Expression2 endClause;	
	// Table name when use AGAINST
	private Expression againstTable;	
	
	/**
	 * Builds a statement from an existing schema expression without parsing; the name is taken
	 * from that expression.
	 */
	public CheckCacheStatement(BaseSqlTransformer context, Expression schema)
	{
		super(context);
		
		this.schema = schema;
		this.name = schema.getName();
	}
	
	/**
	 * Sets start clause
	 */
	public void setStartClause(Expression2 clause)
	{
		this.startClause = clause;
	}
	
	/**
	 * Sets end clause
	 */
	public void setEndClause(Expression2 clause)
	{
		this.endClause = clause;
	}	
	
	/**
	 * Sets against table
	 */
	public void setAgainstTable(Expression againstTable)
	{
		this.againstTable = againstTable;
	}
	
	/**
	 * Sets repair flag
	 */
	public void setRepair(boolean repair)
	{
		this.repair = repair;
	}
	
	/**
	 * Sets deleted flag 
	 */
	public void setDeleted(boolean deleted)
	{
		this.deleted = deleted;
	}
	
	/**
	 * Sets modified flag 
	 */
	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	/**
	 * CTR
	 */
	public CheckCacheStatement(Tokenizer tk, BaseSqlTransformer context) throws Exception
	{    
		super(context);
		
		parseCheckCache(tk);
	}
	
	/**
	 * Returns repair flag
	 */
	public boolean isRepair()
	{
		return repair;
	}
	
	/**
	 * Returns deleted flag
	 */
	public boolean isDeleted()
	{
		return deleted;
	}
	
	/**
	 * Returns modified flag
	 */
	public boolean isModified()
	{
		return modified;
	}
	
	/**
	 * Returns start clause
	 */
	public Expression2 getStartClause()
	{
		return startClause;
	}
	
	/**
	 * Returns end clause
	 */
	public Expression2 getEndClause()
	{
		return endClause;
	}		
	
	public Expression getAgainstTable()
	{
		return this.againstTable;
	}
	
	/**
	 * Gets the effective table expression.
	 * 
	 * @return Target table expression or the schema table expression.
	 */
	public Expression getEffectiveAgainstTable()
	{
		// With no AGAINST clause, the statement's own table is the target.
		if (this.againstTable == null)
		{
			return this.schema;
		}
    else if(this.againstTable.hasSubQuery())
    {
      // A subquery target is replaced by the table expression of that subquery.
      return this.againstTable.getSubQuery().getSchema();
    }
		else
		{
			return this.againstTable;
		}
	}

	/**
	 * Returns keyword
	 */
	public String getKeyword()
	{
		return "CHECKCACHE ";
	}

	/**
	 * CHECKCACHE [table_expression] [AGAINST [target_table_expression]] [WITH REPAIR] [SKIP [ DELETED | MODIFIED]] [START date] [END date]
	 */
	private void parseCheckCache(Tokenizer tk) throws Exception
	{
		// Consumes the CHECKCACHE keyword itself.
		ColumnSet keyword = tk.getFirstItem();  //check_cache

		Expression schemaTable = TokenParser.parseTableName(tk);

		ColumnSet next = tk.getNextItem();

		// Rebuilds the table expression from its prefix, suffix and name parts only.
		this.schema = Expression.builder(schemaTable.getPrefix(), schemaTable.getSuffix(), schemaTable.getName()).build();

		// Clauses may come in any order and may repeat; a later clause of the same kind replaces
		// the earlier one.
		while (!tk.isOpen())
		{
			if (next.matches("AGAINST"))
			{
				// AGAINST is consumed, and the next token is peeked to pick between a subquery and
				// a table name.
				keyword = tk.getFirstItem();
				against = true;
				
				// May have parentheses if subquery is provided ..
				if (tk.getNextItem().equals(ColumnSet.OPEN_PAREN))
				{					
					this.againstTable = Expression.subQueryBuilder(TokenParser.parseSubQuery(tk, context)).build();
				}
				else
				{
					// Simple table or schema.table or database.schema.table
					schemaTable = TokenParser.parseTableName(tk);			  
					this.againstTable = Expression.builder(schemaTable.getPrefix(), schemaTable.getSuffix(), schemaTable.getName()).build();
				}
				
			  next = tk.getNextItem();
			}
			else if (next.matches("WITH"))
			{
				keyword = tk.getFirstItem();
				// WITH must be followed by REPAIR, which tk.setName enforces.
				tk.setName("REPAIR");
				
				this.repair = true;
				next = tk.getNextItem();
			}
			else if (next.matches("SKIP"))
			{
				// The first call consumes SKIP and the second reads DELETED or MODIFIED.
				keyword = tk.getFirstItem();
				keyword = tk.getFirstItem();
				
			  if (keyword.matches("DELETED"))
			  {			  	
			  	this.deleted = true;
			  }
			  else if (keyword.matches("MODIFIED"))
			  {
			  	this.modified = true;
			  }
			  else
			  {
			    throw tk.getError("Invalid token: " + keyword.text);
			  }
			  
			  next = tk.getNextItem();
			}			
			else if (next.matches("START"))
			{
				keyword = tk.getFirstItem();
				
				Expression2 startValue = TokenParser.parseExpression(tk, this);

			  if (startValue instanceof ColumnExpression)
			  {
			  	// A plain value must parse as a date-time, otherwise the parse error ends parsing.
			  	DateTimeValue.parse(startValue.getValue().getValue().toString());
			  }
			  else if (startValue instanceof FunctionExpression)
			  {
			  	FunctionExpression function = (FunctionExpression)startValue;
			  	if (function != null)
			  	{
			  		for (Expression2 arg : function.getArguments())
			  		{
			  			// Function arguments are limited to terminals, columns, nested functions
			  			// and values.
			  			if (!(arg instanceof TerminalNode) && !(arg instanceof ColumnExpression) && !(arg instanceof FunctionExpression) && !(arg instanceof ConstantExpression))
			  			{
					  	  String value = "";
					  	  if (startValue.isConstant())
					  	  {
					  	  	value = String.valueOf(startValue.getValue().getValue());
					  	  }
			  				// The error shows the value of the START expression, or nothing when
			  				// it is not a constant.
			  				throw tk.getError("Invalid token: " + value);
			  			}
			  		}
			  	}			  	
			  }
			  else
			  {
			  	String value = "";
			  	if (startValue.isConstant())
			  	{
			  		value = String.valueOf(startValue.getValue().getValue());
			  	}
			    throw tk.getError("Invalid token: " + value);
			  }
			  
			  startClause = startValue;
				
				next = tk.getNextItem();
			}
			else if (next.matches("END"))
			{
				keyword = tk.getFirstItem();
				
			  Expression2 endValue = TokenParser.parseExpression(tk, this);
				
			  if (endValue instanceof ColumnExpression)
			  {
			  	// END values follow the same date-time rule as START.
			  	DateTimeValue.parse(endValue.getValue().getValue().toString());
			  }
			  else if (endValue instanceof FunctionExpression)
			  {
			  	FunctionExpression function = (FunctionExpression)endValue;
			  	if (function != null)
			  	{
			  		for (Expression2 arg : function.getArguments())
			  		{
			  			if (!(arg instanceof TerminalNode) && !(arg instanceof ColumnExpression) && !(arg instanceof FunctionExpression) && !(arg instanceof ConstantExpression))
			  			{
					  	  String value = "";
					  	  if (endValue.isConstant())
					  	  {
					  	  	value = String.valueOf(endValue.getValue().getValue());
					  	  }
			  				throw tk.getError("Invalid token: " + value);
			  			}
			  		}
			  	}			  	
			  }
			  else
			  {
			  	String value = "";
			  	if (endValue.isConstant())
			  	{
			  		value = String.valueOf(endValue.getValue().getValue());
			  	}
			    throw tk.getError("Invalid token: " + value);
			  }
			  
				endClause = endValue;
				
				next = tk.getNextItem();
			}			
			else
			{
				throw tk.getError("Invalid token: " + next.text);
			}			
			  
		  // Parsing stops at the end of the statement or when the tokenizer reports it is open.
		  if (tk.isOpen() || next.equals(ColumnSet.END_OF_STATEMENT)) break;	    
		}
	}
	
	/**
	 * Clones this object
	 */
	@Override
	public Object clone()
	{
		// Passes a null context; the clause values are shared with the original, not deep-copied.
		CheckCacheStatement cps = new CheckCacheStatement(null, this.schema);

		cps.setDeleted(deleted);
		cps.setRepair(repair);
		cps.setStartClause(startClause);
		cps.setEndClause(endClause);
		cps.setAgainstTable(againstTable);
		cps.setModified(modified);
		
		cps.copyFrom(this);
		
		return cps;
	}  

	/**
	 * Duplicates the current object by cloning the singular field values 
	 * of the source node into the current node.
	 */
	@Override
	protected void copyFrom(Node node)
	{
		CheckCacheStatement stmt = (CheckCacheStatement)node;
		
		super.copyFrom(node);
	}	

  /**
   * Does nothing for this statement.
   */
  @Override
  public void execute(NodeVisitor2 visitor) throws Exception
  {

  }

}
