package LorbeVel;

/**
 * Folds constant column expressions and EXISTS subqueries into literals before the query runs.
 */
public class ColumnsMetadataRewriter extends ExpressionRewriter
{
    private final Connection2 connection;
    private ColumnType wrapper;
    private ConnectionFactory metaProvider;


    public ColumnsMetadataRewriter(Connection2 connection)
    {
        this.connection = connection;
        this.metaProvider = connection.getConnectionFactory();
    }


    @Override
    protected Expression rewriteValue(Expression value) throws Exception
    {
        if (value instanceof AliasExpression || value instanceof CastExpression || value instanceof ArithmeticExpression)
        {
            Literal info = buildResult(value);

            if (info != null)
            {
                return info;
            }
        }
        else if(value instanceof ExistsCondition && currentClause==ClauseType.COLUMNS)
        {
        	// An EXISTS in the column list is evaluated now by running its query; any returned row
        	// gives true.
        	QueryNode query=((ExistsCondition)value).getQuery();
        	if (query!=null)
    		{
        		// leave the EXISTS condition unchanged when the query does not pass validation
            	try
            	{
            		ExpressionUtils.validate(query);
            	}
            	catch(Exception e)
            	{
            		return super.rewriteValue(value);
            	}
            	ApiRequestContext predictContext = ApiRequestContext.create();

				predictContext.getTransaction().setEnabled(true);
      			predictContext.runCommand((Node) query);
      			String refSql= predictContext.describeSql();
            	

				// The result set is closed in finally and close errors are ignored, so they never
				// hide the boolean result.
				BaseStatement2 refStmt=new StatementFactory().createStatement(connection, 1, refSql);
				CacheResultSet resultSet=null;
				try
				{
					resultSet=refStmt.executeQuery((QueryParameters) null);
					if (resultSet.next())
	    			{
						Literal info = new Literal(ValueType.BOOLEAN,"true");
						return info;
	    			}
					else
					{
						Literal info = new Literal(ValueType.BOOLEAN,"false");
						return info;
					}

				}
				finally
				{
					if (resultSet!=null)
		    		{
						try
						{
							resultSet.close();
						}
						catch (Exception e1)
						{
						}
		    		}
				}
    		}
        }

        return super.rewriteValue(value);
    }


    @Override
    protected Expression2 rewriteExpression(Expression2 expression) throws Exception
    {
        if (currentClause == ClauseType.COLUMNS)
        {
            if (expression instanceof Assignment)
            {
                Assignment expr = (Assignment) expression;
                Expression right = expr.getRight();

                if (right != null && right instanceof AliasExpression)
                {
                    // Only the right side of an assignment is rewritten; the left target stays as
                    // written.
                    return new Assignment(expr.getLeft(), expr.getOperator(), rewriteValue(right));
                }
            }
            else if (expression instanceof AliasExpression || expression instanceof CastExpression || expression instanceof BinaryExpression)
            {
                Literal info = buildResult(expression);

                if (info != null)
                {
                    // The folded literal keeps the original alias so the output column name does
                    // not change.
                    return new ReferenceExpression(expression.getAlias(), info);
                }
            }
        }

        return super.rewriteExpression(expression);
    }


    private Literal buildResult(Expression expression) throws Exception
    {
        ExpressionEvaluator connector = metaProvider.connect(expression);
        boolean canTransform = false;

        if (expression instanceof AliasExpression)
        {
            ColumnInfo info = null;

            try
            {
                // Resolution failures are swallowed; a null column simply blocks the transform.
                info = connector.resolveColumn(getHelper());
            }
            catch(Exception e)
            {
            }

            // Aggregates, read-only columns and non-constant expressions keep their original form.
            canTransform = info != null && !info.isAggregate() && !info.isReadOnly() && connector.isConstant();
        }
        else if (expression instanceof CastExpression || expression instanceof ArithmeticExpression || expression instanceof BinaryExpression)
        {
        	canTransform = connector.isConstant();
        }

        if (canTransform)
        {
        	Object rawValue = null;

            try
            {
            	if (expression instanceof AliasExpression)
            	{
            		AliasExpression expr=(AliasExpression)expression;
            		// A bare name with no arguments is taken from the supplied parameters before
            		// evaluating.
            		if(expr.getArguments().size()==0&&getHelper().getParameters().containsKey(expr.getName()))
            			rawValue = getHelper().getParameters().get(expr.getName());
            	}
        		
            	if(rawValue==null)
                	rawValue = connector.evaluate(getHelper(), null);
            	
                ResolvedType type = connector.resolveType(getHelper());
                // Only a cast carries its resolved type into the literal, so the cast's target
                // type survives.
                ResolvedType keepType = connector instanceof CastFunction ? type : null;
                return new Literal(new LiteralValue(type.sqlType, rawValue, this.connection.getFormatSettings(), keepType));
            }
            catch(Exception e)
            {
                // Any evaluation failure returns null, leaving the expression to be handled
                // normally.
                return null;
            }
        }

        return null;
    }


    private ColumnType getHelper()
    {
        // Built lazily and reused, so every call in one rewrite shares the node captured the first
        // time.
        if (wrapper == null)
        {
            wrapper = new ConnectionColumnType(connection, currentNode, null);
        }

        return wrapper;
    }
}
