package LorbeVel;

import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Rewrites literal values in assignments and comparisons so that strings typed in the session
 * locale are reformatted, and 0/1 against boolean columns become false/true.
 */
public class NormalizeHelper extends ExpressionRewriter
{
	private final Connection2 formatProvider;
	private ColumnSpec[] columnFormats;
	
	public NormalizeHelper(Connection2 formatProvider)
	{
		this.formatProvider = formatProvider;
	}

	public void setColumnFormats(ColumnSpec[] columnFormats)
	{
		this.columnFormats = columnFormats;
	}

	@Override
	protected Column rewriteExpression(Column expression) throws Exception 
	{
		if (this.currentClause == ClauseType.COLUMNS && expression instanceof ColumnRef) 
		{
			ColumnRef columnRef = (ColumnRef) expression;
			if (columnRef.getExpression() != null)
			{
				return (Column) this.rewriteBitOperand(columnRef, null); 
			}
		}

		return super.rewriteExpression(expression);
	}

	@Override
	protected Condition rewriteCondition(Condition condition) throws Exception 
	{
		if (condition instanceof ComparisonPredicate) 
		{
			ComparisonPredicate comparison = (ComparisonPredicate) condition;
			Expression2 left = comparison.getLeft();
			Expression2 right = comparison.getRight();
			// Literal on the left is rebuilt with an explicit value type from its runtime value so
			// the later rewrite sees a typed literal.
			if (TokenParser.isLiteral(left)) 
			{
				ColumnExpression column = (ColumnExpression) left;
				if (column != null) 
				{
					LiteralValue value = column.getLiteral();
					Object realValue = value.getValue();
					if (realValue == null) 
					{
						left = new ColumnExpression(LiteralValue.nullValue());
					} 
					else if (MetadataService.isNumeric(realValue))
					{
						left = new ColumnExpression(ValueType.NUMBER, value.getString((String) null));
					} 
					else if (realValue instanceof Boolean) 
					{
						left = new ColumnExpression(ValueType.BOOLEAN, value.getString((String) null));
					} 
					else 
					{
						left = new ColumnExpression(ValueType.STRING, value.getString((String) null));
					}
				}
			}

			// Either side may hold the column; only the literal side is rewritten, and a new
			// predicate is built only if a side changed.
			if (left instanceof ColumnRef && right instanceof ColumnExpression) 
			{
				right = this.rewriteBitOperand((ColumnRef) left, (ColumnExpression) right);
			} 
			else if (left instanceof ColumnExpression && right instanceof ColumnRef) 
			{
				left = this.rewriteBitOperand((ColumnRef) right, (ColumnExpression) left);
			}

			if (left != comparison.getLeft() || right != comparison.getRight()) 
			{
				return new ComparisonPredicate(left, comparison.getOperator(), comparison.getQuantifier(), right);
			}
		}

		return super.rewriteCondition(condition);
	}

	private Expression2 rewriteBitOperand(ColumnRef columnRef, ColumnExpression literal) throws Exception 
	{
		boolean literalPassed = true;
		// No literal means a select-list column whose expression is the value; the column itself
		// is then rebuilt and returned.
		if (literal == null) 
		{
			if (columnRef.getExpression() instanceof ColumnExpression)
			{
				literal = (ColumnExpression) columnRef.getExpression();
			}

			literalPassed = false;
		}

		if (literal != null && !literal.isParameter()) 
		{
			LiteralValue value = literal.getLiteral();
			if (value != null && value.getValueType() != ValueType.NULL) 
			{
				Locale sourceFmt = this.formatProvider.getSettingsReader().getCulture();
				Locale targetFmt = Locale.US;
				Object realValue = value.getValue();
				String newValue = null;
				if (realValue instanceof java.lang.String) 
				{
					if (this.formatProvider.getBoolean("AllowNormalizeBitAsBool", false))
					{
						newValue = this.bitLiteralToBool(columnRef.getName(), value.getValueType(), (String) realValue); 
					}

					// Number strings are only converted when the session locale differs from US.
					if (newValue == null && isNumberType(value.getValueType()) && !sameLocale(sourceFmt, targetFmt))
					{
						Expression exp = this.currentNode.findSchema(columnRef.getTable() == null ? null : columnRef.getTable().getName());
						ColumnArrayMetadata cacheMap = this.formatProvider.getColumnMetadata(this.currentNode).get(exp.getName().toLowerCase());
						// Arguments are passed with US as source and the session locale as target,
						// so a US value like "1.5" becomes "1,5" under a German locale.
						newValue = this.formatNumeric(cacheMap, columnRef.getName(), (String) realValue, targetFmt, sourceFmt);
					}
				}

				// Only a changed value creates a new node; unchanged literals come back as the
				// same objects.
				if (newValue != null && !((String) realValue).equals(newValue)) 
				{
					ColumnExpression retval = new ColumnExpression(null, new LiteralValue(value.getValueType(), newValue, sourceFmt));
					if (literalPassed) 
					{
						return retval;
					} 

					if (columnRef.hasAlias())
					{
						return new ColumnRef(columnRef.getTable(), columnRef.getName(), columnRef.getAlias(), retval);
					}
					else
					{
						return new ColumnRef(columnRef.getTable(), columnRef.getName(), retval);
					} 
				}
			}
		}

		return literalPassed ? literal : columnRef;
	}

	private boolean sameLocale(Locale source, Locale target) 
	{
		return source == null ? target == null : source.equals(target);
	}

	private String formatNumeric(ColumnArrayMetadata cacheMap, String columnName, String sourceString, Locale sourceFmt, Locale targetFmt) 
	{
		if (sourceString == null || sourceString.length() <= 0 || cacheMap == null || cacheMap.size() <= 0)
		{
			return sourceString;
		}

		int dataType = Types.VARCHAR;
		if (cacheMap == null || !cacheMap.contains(columnName)) return sourceString;
		try
		{
			dataType = cacheMap.getType(columnName);
		}
		catch (Exception e)
		{
			return sourceString;
		}

		String result = sourceString;
		try
		{
			// DOUBLE is parsed as double, which may lose precision; DECIMAL is parsed as BigDecimal
			// with no fraction limit.
			if (dataType == Types.DOUBLE) 
			{
				double value = NumberFormat.getInstance(sourceFmt).parse(sourceString).doubleValue();
				result = NormalizeHelper.formatDouble(value, targetFmt);
			} 
			else if (dataType == Types.DECIMAL) 
			{
				DecimalFormat dfSource = (DecimalFormat) DecimalFormat.getInstance(sourceFmt);
				dfSource.setMaximumFractionDigits(Integer.MAX_VALUE);
				dfSource.setParseBigDecimal(true);
				Number number = dfSource.parse(result);
				result = NormalizeHelper.formatNumber(number, targetFmt);
			}
		}
		catch (Exception ignored) {}

		return result;
	}

	private String bitLiteralToBool(String columnName, ValueType valueType, String bitValueString) 
	{
		if (valueType == ValueType.NUMBER) 
		{
			ColumnArrayMetadata metaMap = this.columnFormats == null ? new ColumnArrayMetadata() : new ColumnArrayMetadata(this.columnFormats);
			if (metaMap.contains(columnName)) 
			{
				int type;
				try 
				{
					type = metaMap.getType(columnName);
				} catch (Exception e) 
				{
					return null;
				}

				// Only BOOLEAN columns are turned into booleans, and only for values 0 and 1;
				// anything else stays as is.
				if (type != Types.BOOLEAN) return null;

				int bitValue;
				try 
				{
					bitValue = StringUtils.toInt(bitValueString, -1);
				} catch (Exception e) 
				{
					return null;
				}

				if (bitValue == 0) return "false";
				if (bitValue == 1) return "true";
				return null;
			}
		}

		return null;
	}

	private static boolean isNumberType(ValueType valueType) 
	{
		return valueType == ValueType.NUMBER ? true : false;
	}

	public static String formatDouble(double value, Locale fmt) 
	{
		NumberFormat df = NumberFormat.getInstance(fmt);
		// Grouping is off so, for example, 1234.5 is not written as 1,234.5.
		df.setGroupingUsed(false);
		df.setMaximumFractionDigits(Integer.MAX_VALUE);
		return df.format(value);
	}

	public static String formatNumber(Number bigDecimalValue, Locale fmt) 
	{
		NumberFormat df = NumberFormat.getInstance(fmt);
		df.setGroupingUsed(false);
		df.setMaximumFractionDigits(Integer.MAX_VALUE);
		return df.format(bigDecimalValue);
	}
}
