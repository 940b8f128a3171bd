package LorbeVel;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.List;

class SqlServerDialect extends JdbcDriverFactory
{
    private static final BaseSqlTransformer rewriter = new SqlServerSqlTransformer();
    public static Timestamp maxTimestamp;
    public static Timestamp minTimestamp;

    /**
     * Range of SQL Server datetime values used by convertValue; if parsing throws, both bounds
     * stay null.
     */
    static
    {
        try
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

            SqlServerDialect.maxTimestamp = new Timestamp(dateFormat.parse("9999/12/31 23:59:59").getTime());
            SqlServerDialect.minTimestamp = new Timestamp(dateFormat.parse("1753/1/1 00:00:00").getTime());

        }
        catch (Exception dateParseError)
        {
        }

    }

    public SqlServerDialect()
	{
	}

	@Override
	public BaseSqlTransformer getDialect()
	{
        return SqlServerDialect.rewriter;
	}

	@Override
	public String getDefaultClassName()
	{
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	}

	@Override
	public boolean supportsNullableColumns()
	{
        return false;
	}

	@Override
	public boolean supportsSequences()
	{
        return true;
	}

	@Override
	public boolean supportsMerge()
	{
        return false;
	}

	@Override
	public String getQuoteFormat()
    {
        return "[%s]";
	}

    @Override
    public JdbcDriverFactory createInstance()
    {
        return new SqlServerDialect();
	}

    @Override
    public int mapType(int columnType)
    {
        switch (columnType)
        {
            case Types.BOOLEAN:
                // BOOLEAN is sent as INTEGER; convertValue turns true/false into 1/0 to match.
                return Types.INTEGER;

            default:
                return columnType;
        }
    }

    @Override
    public Object convertValue(Object source, int targetTypeCode) throws SQLException
    {
        Object convertedValue = source;

		switch (targetTypeCode)
		{
			case Types.BOOLEAN:
				if (source instanceof Boolean)
				{
					boolean boolValue = ((Boolean)source).booleanValue();
					convertedValue = (boolValue ? 1 : 0);
				}
				break;

			case Types.DATE:
			case Types.TIMESTAMP:
				if (source instanceof Timestamp)
				{
					Timestamp timestampValue = (Timestamp)source;
					if (timestampValue.after(SqlServerDialect.maxTimestamp) || timestampValue.before(SqlServerDialect.minTimestamp))
					{
                        // Out-of-range dates become null once initialized; before that they raise
                        // InvalidValueException.
                        if (this.isInitialized())
                        {
                            return null;
                        }
                        throw new InvalidValueException(ErrorMessage.format("Value [{0}] does not fall within the expected range,", source.toString()));
					}
				}
				break;
		}

		return convertedValue;
	}

	@Override
	public String renderStatement(ExprParser statement) throws Exception
    {
        if (statement.getNode() != null && statement.getNode() instanceof SelectNode)
		{
            OptionSet options = new OptionSet();
			options.put(NodeType.PredictTrue, Boolean.valueOf(true));

			// Ensure that we attempt to optimise the predict expressions.
            statement.applyNormalizer(options.build(), (SchemaAccess)null);

            new SqlServerDialect.SqlServerRewriter(this).processStatement(statement);
		}
        return SqlServerDialect.buildPagedSql(statement, this.getDriverInfo(), this.getDialect());
    }

    static String buildPagedSql(ExprParser statement, SqlDialect driverInfo, BaseSqlTransformer sqlBuilder) throws Exception
    {
        String pagedSql = "";

        AbstractLoadStatement selectNode = statement.getLoadStatement();
		Database statementBuilder = Database.createWithSettings(sqlBuilder);

		statementBuilder.setTransaction(driverInfo);

        // Paging is used only when both bounds are positive; otherwise the statement is rendered
        // unchanged.
        if (selectNode == null || selectNode.getLowerValue() <= 0 || selectNode.getUpperValue() <= 0)
        {
            pagedSql = statementBuilder.buildStatementSql(statement.getNode());
        }
        else
        {
            // ROW_NUMBER() needs an ORDER BY, so a paged query without one is rejected with error
            // 403.
            if (selectNode.getOrderBy().size() <= 0)
            {
                throw ErrorFactory4.createException(403);
            }

            // The upper value is used as the skip count and the lower value as the take count.
            int skipCount = selectNode.getUpperValue();
            int takeCount = selectNode.getLowerValue();

            selectNode.setLowerBound(new Literal(ValueType.NUMBER, skipCount + takeCount + ""));
            selectNode.setLowerBound(new Literal(ValueType.NUMBER, takeCount + ""));

            String whereClause = "";
            if (selectNode.getParameters() != null)
            {
				whereClause = " WHERE " + statementBuilder.buildConditionSql(selectNode.getParameters());
			}

            // Rows from skip+1 up to skip+take are kept; for example skip 20, take 10 gives RowNum
            // >= 21 AND RowNum < 31.
            pagedSql = "SELECT * FROM (SELECT ROW_NUMBER() OVER (" +
					   SqlServerDialect.buildOrderBy(selectNode, driverInfo) + ") AS RowNum, " +
                       statementBuilder.buildSelectSql(selectNode.getColumns()) + " FROM " + selectNode.getTable().getName() + whereClause + ") AS RowConstrainedResult " +
                       "WHERE RowNum >= " + (skipCount + 1) + " AND RowNum < " + (takeCount + skipCount + 1) + " ORDER BY RowNum";
        }

        return pagedSql;
    }

    private static String buildOrderBy(AbstractLoadStatement selectNode, SqlDialect driverInfo)
    {
        String orderByClause = "ORDER BY ";

        for (int orderByIndex = 0; orderByIndex < selectNode.getOrderBy().size(); orderByIndex++)
        {
            String comma = ",";
            OrderByItem orderByItem = selectNode.getOrderBy().get(orderByIndex);
            String columnName = driverInfo.quoteIdentifier(orderByItem.getColumnName());
            boolean orderByAsc = (orderByItem.getSortOrder() == SortOrder.Asc);

            if (orderByIndex == 0)
            {
                comma = "";
            }

            orderByClause = orderByClause + comma + columnName + (orderByAsc ? " ASC " : " DESC ");
        }

        return orderByClause;
	}

	/**
	 * Builds a MERGE: merge-key columns form the ON clause, the rest the UPDATE SET, and every
	 * column is inserted when unmatched.
	 */
	@Override
	public String buildPagedQuery(String destinationTable, String sourceTable, List<String> destinationColumns, int[] mergeColumnIndexes) throws Exception
    {
        StringBuilder onBuilder = new StringBuilder();
		StringBuilder updateSetBuilder = new StringBuilder();
		StringBuilder insertColumnsBuilder = new StringBuilder();
		StringBuilder insertValuesBuilder = new StringBuilder();

        for (int columnIndex = 0; columnIndex < destinationColumns.size(); columnIndex++)
        {
			String columnName = destinationColumns.get(columnIndex);

			if (insertColumnsBuilder.length() > 0)
            {
				insertColumnsBuilder.append(",");
			}

            insertColumnsBuilder.append(quoteIdentifier(columnName));

            boolean isMergeKeyColumn = false;
            for (int mergeIndex = 0; mergeIndex < mergeColumnIndexes.length; mergeIndex++)
            {
                if (mergeColumnIndexes[mergeIndex] == columnIndex)
                {
					isMergeKeyColumn = true;

                    if (onBuilder.length() > 0)
                    {
						onBuilder.append(" AND ");
					}

                    onBuilder.append("A.").append(quoteIdentifier(columnName)).append("=B.").append(quoteIdentifier(columnName));
                }
            }

            if (!isMergeKeyColumn)
            {
                if (updateSetBuilder.length() > 0)
                {
					updateSetBuilder.append(",");
				}

                updateSetBuilder.append("A.").append(quoteIdentifier(columnName)).append("=B.").append(quoteIdentifier(columnName));
			}

            if (insertValuesBuilder.length() > 0)
            {
				insertValuesBuilder.append(",");
			}

            insertValuesBuilder.append("B.").append(quoteIdentifier(columnName));
		}

        // The UPDATE branch is omitted when every column is a merge key, since SET would be empty.
        return "MERGE " + destinationTable + " AS A USING " + sourceTable + " AS B ON (" + onBuilder.toString() + ")" +
			   (updateSetBuilder.length() > 0 ? (" WHEN MATCHED THEN UPDATE SET " + updateSetBuilder.toString()) : "") +
               " WHEN NOT MATCHED THEN INSERT (" + insertColumnsBuilder.toString() + ") VALUES (" + insertValuesBuilder.toString() + ");";
	}

	@Override
	public String getSchemaQuery() throws Exception
    {
        // Returns a fixed version string rather than running a query.
        return "10.0.0";
    }

	@Override
	public String formatQuoted(String value)
    {
        // A ']' inside a name is doubled before wrapping in brackets, e.g. a]b becomes [a]]b].
        if (!StringUtils.isNullOrEmpty(value) && value.indexOf(']') != -1)
        {
			value = StringUtils.replace(value, "]", "]]");
		}

        return String.format(this.getQuoteFormat(), value);
	}

    class SqlServerRewriter extends SqlTreeTransformer
	{
		private JdbcDriverFactory dialect;

        public SqlServerRewriter(JdbcDriverFactory dialect)
		{
			this.dialect = dialect;
		}

		@Override
		protected Column rewriteExpression(Column expression) throws Exception
		{
			if (expression instanceof FunctionExpression)
			{
				FunctionExpression functionWrapper = (FunctionExpression) expression;

                if (StringUtils.equalsIgnoreCase(functionWrapper.getFunctionName(), "charindex"))
                {
                    // swap the first two arguments of charindex
                    ColumnList controlFlowExpressions = functionWrapper.getArguments();

                    Expression2 temp = (Expression2)controlFlowExpressions.get(0);
					controlFlowExpressions.set(0, (Expression2)controlFlowExpressions.get(1));
					controlFlowExpressions.set(1, temp);

                    return new FunctionExpression(functionWrapper.getFunctionName(), functionWrapper.getAlias(), controlFlowExpressions);
				}
			}

            return expression;
		}

		@Override
		protected Condition rewriteCondition(Condition control) throws Exception
		{
            Condition rewrittenControl = null;

            if (control instanceof ComparisonPredicate)
			{
				rewrittenControl = this.rewritePredicate((ComparisonPredicate) control);
			}

            if (rewrittenControl != null && rewrittenControl != control)
            {
				return rewrittenControl;
			}

            return super.rewriteCondition(control);
		}

		@Override
		protected Expression2 rewriteValue(Expression2 expression) throws Exception
        {
            if (expression instanceof Literal)
            {
                Literal literalExpression = (Literal)expression;

                if (literalExpression.isConstant() && !literalExpression.isNull())
                {
                    Object convertedValue = null;
                    SqlValue fieldSource = literalExpression.getValue();
                    int convertedTypeCode = this.dialect.mapType(ConfigLoader.normalizeType(fieldSource.getType()));
                    Boolean boolValue;

                    if (convertedTypeCode == ConfigLoader.normalizeType(Types.INTEGER) && fieldSource.getType() == Types.BOOLEAN)
                    {
                        boolValue = fieldSource.getBoolean(false);
                        convertedValue = this.dialect.convertValue(boolValue, ConfigLoader.normalizeType(fieldSource.getType()));

                        return new Literal(new SqlValue(convertedTypeCode, convertedValue, null));
                    }
                }
            }

            return super.rewriteValue(expression);
        }

		private FunctionExpression rewriteSearch(FunctionExpression functionWrapper)
		{
            if (StringUtils.equalsIgnoreCase(functionWrapper.getFunctionName(), "search"))
			{
                if (functionWrapper.isAliased())
				{
                    return new FunctionExpression("CONTAINS", functionWrapper.getAlias(), this.wrapArguments(functionWrapper.getArguments()), functionWrapper.getDefaultValue());
				}

                return new FunctionExpression("CONTAINS", this.wrapArguments(functionWrapper.getArguments()), functionWrapper.getDefaultValue());
			}

            return null;
		}

		/**
		 * With more than two arguments, all but the last are grouped into one composite first
		 * argument, followed by the last argument.
		 */
		private ColumnList<Expression2> wrapArguments(ColumnList<Expression2> arguments)
        {
            if (arguments != null && arguments.size() > 2)
            {
                int argumentCount = arguments.size();
                Expression2[] groupedExpressions = new Expression2[argumentCount - 1];

                for (int argumentIndex = 0; argumentIndex < argumentCount - 1; argumentIndex++)
				{
					groupedExpressions[argumentIndex] = arguments.get(argumentIndex);
				}

				ColumnList<Expression2> wrappedArguments = new ColumnList<Expression2>();

				wrappedArguments.add(new CompositeTask(groupedExpressions));

                wrappedArguments.add(arguments.get(argumentCount - 1));

				return wrappedArguments;
			}

            return arguments;
		}

		/**
		 * Rewrites search() on either side of a comparison into CONTAINS, with the rewritten call
		 * placed on the right; a boolean literal on the other side turns the operator into PREDICT
		 * TRUE.
		 */
		private Condition rewritePredicate(ComparisonPredicate predicateWrapper) throws Exception
		{
            ComparisonPredicate resultWrapper = predicateWrapper;
            Expression2 leftValue = resultWrapper.getLeft();
            Expression2 rightValue = resultWrapper.getRight();
            boolean isLeftTransformed = false;
            boolean isRightTransformed = false;
            boolean isPredictTransformed = false;
            ComparisonOperator operationName = resultWrapper.getOperator();

            if (leftValue instanceof FunctionExpression)
            {
                leftValue = this.rewriteSearch((FunctionExpression)leftValue);
                isLeftTransformed = (leftValue != null);

                if (isLeftTransformed && rightValue instanceof Literal)
                {
                    // We have a transformed search() predicate - see if we can optimize it.

                    SqlValue valueHolder = rightValue.getValue();

                    if (valueHolder.getValueType() == ValueType.BOOLEAN)
					{
                        operationName = ComparisonOperator.TRUE;
                        isPredictTransformed = !valueHolder.getBoolean(false);//is the 'TRUE/FALSE/NULL' literal false (or NULL) ?
					}
				}
			}

            if (rightValue instanceof FunctionExpression)
			{
                rightValue = this.rewriteSearch((FunctionExpression) rightValue);
                isRightTransformed = (rightValue != null);

                if (isRightTransformed && leftValue instanceof Literal)
				{
                    // We have a transformed search() predicate - see if we can optimize it.

                    SqlValue valueHolder = leftValue.getValue();

					if (valueHolder.getValueType() == ValueType.BOOLEAN)
					{
		                operationName = ComparisonOperator.TRUE;
                        isPredictTransformed = !valueHolder.getBoolean(false);//is the 'TRUE/FALSE/NULL' literal false (or NULL) ?
					}
				}
			}

            if (isLeftTransformed && isRightTransformed)
            {
                resultWrapper = new ComparisonPredicate(rightValue, operationName, resultWrapper.getQuantifier(), leftValue, resultWrapper.getExtraOperand());
            }
            else if (isLeftTransformed)
            {
                resultWrapper = new ComparisonPredicate(resultWrapper.getRight(), operationName, resultWrapper.getQuantifier(), leftValue, resultWrapper.getExtraOperand());
            }
            else if (isRightTransformed)
            {
                resultWrapper = new ComparisonPredicate(rightValue, operationName, resultWrapper.getQuantifier(), resultWrapper.getLeft(), resultWrapper.getExtraOperand());
            }
            else
            {
				// null means neither side was rewritten, so the original predicate is returned
				// unless it must be negated.
				resultWrapper = null;
			}

            // Comparing against false or NULL wraps the predicate in a BooleanExpression.
            if (isPredictTransformed && resultWrapper != null)
            {
				return new BooleanExpression(resultWrapper);
			}
            if (isPredictTransformed)
            {
				return new BooleanExpression(predicateWrapper);
			}

            if (resultWrapper != null)
            {
				return resultWrapper;
			}

			return predicateWrapper;
		}

	}

}
