package LorbeVel;

import java.sql.Types;

public class SqlExpressionRewriter extends ExpressionRewriter
{
	protected SettingsProvider2 settings;
	
	public void setSettings(SettingsProvider2 oSettings) {
		settings = oSettings;
	}
	
	/**
	 * Rewrites ODBC scalar function escapes ("fn ...") to their native function names, and COALESCE
	 * to its CASE form (CoalesceRewriter), and returns the rewritten expression.
	 */
	@Override protected Column rewriteExpression(Column c) throws Exception
	{
		// Rewrite scalar functions
		if (settings.getBoolean(ConnectionProperty2.AllowScalarFunctions, true) && c instanceof FunctionExpression && c.getName().startsWith("fn ")) {
			String sFunc = c.getName();
			String sOff = "";
			ColumnList liParams = ((FunctionExpression)c).getArguments();
			
			// Only names carrying the "fn " escape prefix are rewritten; anything else leaves sOff
			// empty, so the expression passes to the base class unchanged.
			if (sFunc.startsWith("fn ")) {
				sOff = sFunc.substring ("fn ".length(), sFunc.length()); 
			
				if ( StringUtils.equalsIgnoreCase("UCASE",sOff) ) {
					sOff = "UPPER";
				} else if ( StringUtils.equalsIgnoreCase("LCASE",sOff) ) {
					sOff = "LOWER";
				} else if ( StringUtils.equalsIgnoreCase("TIMESTAMPADD",sOff) ) {
					sOff = "DATEADD";
					// The first parameter of TIMESTAMPADD and TIMESTAMPDIFF is the interval
					// keyword, which must be mapped to the DATEADD/DATEDIFF unit name as well as
					// renaming the function.
					mapTimestampUnit(liParams);
				} else if ( StringUtils.equalsIgnoreCase("TIMESTAMPDIFF",sOff) ) {
					sOff = "DATEDIFF";
					mapTimestampUnit(liParams);
				} 
			}
			
			// An unmapped "fn" name such as "fn CONCAT" still gets rebuilt with the prefix
			// stripped, keeping the alias, parameters and modifier.
			if ( !StringUtils.isNullOrEmpty (sOff) )
				c = new FunctionExpression(sOff, c.getAlias(), liParams, ((FunctionExpression)c).getDefaultValue());
		}
		// COALESCE(a, b, ...) runs as the CASE it stands for.
		Rewriter coalesce = new CoalesceRewriter();
		if (coalesce.supports(c))
			c = (Column) coalesce.plan(c);
		
		return super.rewriteExpression(c);
	}
	
	/**
	 * Does DATE-Criteria-Re-Writing ( Date = 'value' --> Date >= 'start' AND Date < 'end' )
	 * and Power BI - Datetime Criteria change.
	 */
	@Override protected Condition rewriteCondition(Condition asCriteria) throws Exception
	{
		if (asCriteria instanceof ComparisonPredicate) {
			// The time-literal conversion runs before date rewriting, so rewriteDateCriteria sees
			// the already converted predicate.
			if (this.settings != null && this.settings.getBoolean("EnablePowerBICriteriaModifier", false))
				asCriteria = convertTimeCriteria((ComparisonPredicate)asCriteria);
			
			asCriteria = rewriteDateCriteria((ComparisonPredicate)asCriteria);
		}
		
		return super.rewriteCondition(asCriteria);
	}
	
	/**
	 * Does DATE-Criteria-Re-Writing ( Date = 'value' --> Date >= 'start' AND Date < 'end' )
	 */
	protected Condition rewriteDateCriteria(ComparisonPredicate cp) throws Exception
	{
		// Each side that resolves to a date range is replaced by a range boundary, chosen so the
		// comparison keeps its meaning for every instant inside the range. A side that does not
		// resolve stays as it was, and if neither side resolves the original predicate is
		// returned.
		ComparisonOperator co = cp.getOperator();
		Expression2 v1 = cp.getLeft();
		Expression2 v2 = cp.getRight();
		ColumnExpression colVal1 = null, colVal2 = null;
		boolean includePart1 = false, includePart2 = false;

		Condition rewritten = null;
		
		// For "a < b": a range on the left contributes its end and a range on the right its start.
		// When the left is replaced by its end, the operator becomes SMALLER_EQUAL.
		if (co == ComparisonOperator.SMALLER) {
			if (v1 instanceof FunctionExpression) {
				AbstractSource ds = DateRangeResolver.resolve((FunctionExpression)v1, settings);
				if (ds != null) {
					colVal1 = ds.getEnd();
					includePart1 = true;
				}
			}
				
			if (v2 instanceof FunctionExpression) {
				AbstractSource ds = DateRangeResolver.resolve((FunctionExpression)v2, settings);
				if (ds != null) {
					colVal2 = ds.getStart();
					includePart2 = true;
				}
			}
			
			if (includePart1 && !includePart2)
				rewritten = new ComparisonPredicate(colVal1, ComparisonOperator.SMALLER_EQUAL, cp.getQuantifier(), v2, cp.getEscape());
			else if (!includePart1 && includePart2)
				rewritten = new ComparisonPredicate(v1, co, cp.getQuantifier(), colVal2, cp.getEscape());
			else if (includePart1 && includePart2)
				rewritten = new ComparisonPredicate(colVal1, ComparisonOperator.SMALLER_EQUAL, cp.getQuantifier(), colVal2, cp.getEscape());
				
		}
		else if (co == ComparisonOperator.BIGGER) {
			if (v1 instanceof FunctionExpression) {
				AbstractSource ds = DateRangeResolver.resolve((FunctionExpression)v1, settings);
				if (ds != null) {
					colVal1 = ds.getStart();
					includePart1 = true;
				}
			}
				
			if (v2 instanceof FunctionExpression) {
				AbstractSource ds = DateRangeResolver.resolve((FunctionExpression)v2, settings);
				if (ds != null) {
					colVal2 = ds.getEnd();
					includePart2 = true;
				}
			}
			
			if (includePart1 && !includePart2)
				rewritten = new ComparisonPredicate(colVal1, co, cp.getQuantifier(), v2, cp.getEscape());
			else if (!includePart1 && includePart2)
				rewritten = new ComparisonPredicate(v1, ComparisonOperator.BIGGER_EQUAL, cp.getQuantifier(), colVal2, cp.getEscape());
			else if (includePart1 && includePart2)
				rewritten = new ComparisonPredicate(colVal1, ComparisonOperator.BIGGER_EQUAL, cp.getQuantifier(), colVal2, cp.getEscape());
		}
		else if (co == ComparisonOperator.EQUAL) {
			if (v1 instanceof FunctionExpression) {
				AbstractSource ds = DateRangeResolver.resolve((FunctionExpression)v1, settings);
				if (ds != null) {
					colVal1 = ds.getStart();
					colVal2 = ds.getEnd();
					includePart1 = true;
				}
			}
				
			// If both sides resolve, the right side's bounds overwrite the left's, but that case
			// throws below anyway.
			if (v2 instanceof FunctionExpression) {
				AbstractSource ds = DateRangeResolver.resolve((FunctionExpression)v2, settings);
				if (ds != null) {
					colVal1 = ds.getStart();
					colVal2 = ds.getEnd();
					includePart2 = true;
				}
			}
			
			// The resolved range is on the left, so the other operand v2 becomes the tested
			// expression.
			if (includePart1 && !includePart2) {
				ComparisonPredicate lowerBound = new ComparisonPredicate(v2, ComparisonOperator.BIGGER_EQUAL, cp.getQuantifier(), colVal1, cp.getEscape());
				ComparisonPredicate upperBound = new ComparisonPredicate(v2, ComparisonOperator.SMALLER, cp.getQuantifier(), colVal2, cp.getEscape());
				rewritten = new LogicalCondition(lowerBound, BoolOp.And, upperBound);			
			} else if (!includePart1 && includePart2) {
				ComparisonPredicate lowerBound = new ComparisonPredicate(v1, ComparisonOperator.BIGGER_EQUAL, cp.getQuantifier(), colVal1, cp.getEscape());
				ComparisonPredicate upperBound = new ComparisonPredicate(v1, ComparisonOperator.SMALLER, cp.getQuantifier(), colVal2, cp.getEscape());
				rewritten = new LogicalCondition(lowerBound, BoolOp.And, upperBound);
			} else if (includePart1 && includePart2)
				// a date literal on both sides of the comparison is not supported
				throw Messages2.error("Equals is not supported in date literals.");
		}
		
		
		if (rewritten != null)
			return rewritten;
		else
			return cp;
	}
	
	/**
	 * This builds a fresh instance of the same runtime class through its no-argument constructor;
	 * settings are not carried over and must be set again.
	 */
	public static SqlExpressionRewriter copyRewriter(SqlExpressionRewriter rewriter) throws Exception {
		if (rewriter == null)
			return null;
		else
			return (SqlExpressionRewriter)rewriter.getClass().newInstance();
	}

	/**
	 * Turns "CAST(x AS TIMESTAMP) op '1899-12-30 hh:mm:ss'" into "x op CAST('hh:mm:ss' AS TIME)".
	 * The literal date serves only as a carrier for a time of day.
	 */
	private static ComparisonPredicate convertTimeCriteria(ComparisonPredicate comparisonCriteria) throws Exception {
		Expression2 left = comparisonCriteria.getLeft();
		Expression2 right = comparisonCriteria.getRight();
		if (left instanceof FunctionExpression
				 && StringUtils.equalsIgnoreCase("CAST", ((FunctionExpression) left).getName())
				 &&(right instanceof ColumnExpression || right instanceof CompositeTask)) {
			FunctionExpression func = (FunctionExpression) left;
			if (func.getArguments().size() < 2)
				return comparisonCriteria;
			
			if (CastFunction2.parseCastParams(func)[0] == Types.TIMESTAMP) {
				Expression2 newLeft = func.getArguments().get(0);
				Expression2 newRight = null;
				
				if (right instanceof ColumnExpression
						&& ((ColumnExpression) right).getValue().asString("").startsWith("1899-12-30 ")) {
					ColumnList liParams = new ColumnList();
					// Offset 11 skips the 10-character date plus the space, so "1899-12-30
					// 08:15:00" becomes "08:15:00".
					liParams.add(new ColumnExpression(ValueType.STRING, ((ColumnExpression) right).getValue().asString("").substring(11)));
					liParams.add(new ColumnExpression(ValueType.STRING, "TIME"));
					
					newRight = new FunctionExpression("CAST", liParams);
				} else if (right instanceof CompositeTask) {
					CompositeTask cte = (CompositeTask) right;
					Expression2[] arrExpr = new Expression2[cte.getSteps().length];
					for (int i = 0; i < cte.getSteps().length; i++) {
						Expression2 ce = cte.getSteps()[i];
						// Every item in the list must be such a time literal; a single other item
						// leaves the whole predicate unchanged.
						if (ce instanceof ColumnExpression && ((ColumnExpression) ce).getValue().asString("").startsWith("1899-12-30 ")) {
							ColumnList liParams = new ColumnList();
							liParams.add(new ColumnExpression(ValueType.STRING, ((ColumnExpression) ce).getValue().asString("").substring(11)));
							liParams.add(new ColumnExpression(ValueType.STRING, "TIME"));
							
							arrExpr[i] = new FunctionExpression("CAST", liParams);
						} else
							return comparisonCriteria;
					}
								
					newRight = new CompositeTask(arrExpr);
				} else
					return comparisonCriteria;
				
				comparisonCriteria = new ComparisonPredicate(newLeft, comparisonCriteria.getOperator(), comparisonCriteria.getQuantifier(), newRight, comparisonCriteria.getEscape());
			}
		}
		return comparisonCriteria;
	}

	/**
	 * Replaces an SQL_TSI_* interval keyword in the first parameter with a lowercase unit string.
	 * Unknown keywords and non-keyword parameters are left as they are.
	 */
	private void mapTimestampUnit(ColumnList<Expression2> liParams) {
		if (liParams != null && liParams.size() > 0) {
			if (liParams.get(0) instanceof ColumnRef) {
				String sVal = ((ColumnRef)liParams.get(0)).getName();
				String sNewVal = "";
				
				if (StringUtils.equalsIgnoreCase(sVal, "SQL_TSI_FRAC_SECOND"))
					sNewVal = "millisecond";
				else if (StringUtils.equalsIgnoreCase(sVal, "SQL_TSI_SECOND"))
					sNewVal = "second";
				else if (StringUtils.equalsIgnoreCase(sVal, "SQL_TSI_MINUTE"))
					sNewVal = "minute";
				else if (StringUtils.equalsIgnoreCase(sVal, "SQL_TSI_HOUR"))
					sNewVal = "hour";
				else if (StringUtils.equalsIgnoreCase(sVal, "SQL_TSI_DAY"))
					sNewVal = "day";
				else if (StringUtils.equalsIgnoreCase(sVal, "SQL_TSI_WEEK"))
					sNewVal = "week";
				else if (StringUtils.equalsIgnoreCase(sVal, "SQL_TSI_MONTH"))
					sNewVal = "month";
				else if (StringUtils.equalsIgnoreCase(sVal, "SQL_TSI_QUARTER"))
					sNewVal = "quarter";
				else if (StringUtils.equalsIgnoreCase(sVal, "SQL_TSI_YEAR"))
					sNewVal = "year";
				
				if (!StringUtils.isNullOrEmpty(sNewVal))
					liParams.set(0, new ColumnExpression(ValueType.STRING, sNewVal));
			}
		}
	}
}
