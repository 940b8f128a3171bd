package LorbeVel;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites a single-table SELECT whose columns are all COUNT or SUM calls and whose WHERE compares
 * such a call with a constant.
 */
class AggregateRewriter extends SelectRewriter {
	
	private static String sumName = "SUM";
	private static String countName = "COUNT";
	
	private List<FunctionExpression> aggregates = new ArrayList<FunctionExpression>();
	
	public AggregateRewriter(StatementHandle s, TableInfo c)
	{
		super(s,c);
	}
	
	private FunctionExpression createCountCall()
	{	
		RowList ls = new RowList<Expression>();
		ls.add(new WildcardMatcher2());
		return new FunctionExpression(countName,ls);
	}
	
	private FunctionExpression createCountExpr()
	{
		return createCountCall();
	}
	
	/**
	 * With flag set, the argument must be a constant equal to 1; otherwise any value of type 4 is
	 * accepted.
	 */
	private boolean isAggregateArg(Expression2 expr,boolean flag) throws Exception
	{
		Value v = expr.getValue();
		if ( v != null && v.getType() == Types.INTEGER ){
			if ( !flag || (v.getInt(-1000) == 1) ){
				return true;
			}
		}
		return false;
	}
	
	private boolean isSumOrCountCall(Expression2 expr) throws Exception
	{
		SqlFunction v = resolveFunction(expr);
		if ( v == null ){
			return false;
		}
		
		if ( QueryUtils.equalsIgnoreCase(v.getName(),countName) ||
		     QueryUtils.equalsIgnoreCase(v.getName(),sumName) )
		{
			ColumnList<Expression2> args = ((FunctionExpression)expr).getArguments();
			if ( args != null && args.size() == 1 ){
				Expression2 e = args.get(0);
				// Returns true even when the function is unsupported; only supported calls are
				// collected into aggregates.
				if(isAggregateArg(e,true)) {
					if(isSupported(v)) {
						aggregates.add((FunctionExpression)expr);
					}
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Either side of the comparison may hold the aggregate call; the result compares the COUNT
	 * alias with the other side, or null if the condition has no such form.
	 */
	private ComparisonPredicate rewriteAggregateFilter(Condition c) throws Exception
	{
		if(c instanceof ComparisonPredicate) {
			ComparisonPredicate cnd = (ComparisonPredicate)c;
			if(isSumOrCountCall(cnd.getLeft()) && isAggregateArg(cnd.getRight(),false)) {
				return new ComparisonPredicate(new ColumnRef(createCountExpr().getAlias()),cnd.getOperator(),cnd.getRight());
			}
			else if(isSumOrCountCall(cnd.getRight()) && isAggregateArg(cnd.getLeft(),false)) {
				return new ComparisonPredicate(cnd.getLeft(),cnd.getOperator(),new ColumnRef(createCountExpr().getAlias()));
			}
		}
		return null;
	}
	
	@Override
	protected AbstractLoadStatement rewriteSelect(StatementHandle s) throws Exception
	{
		AbstractLoadStatement t = s.getQueryRef().getStatement().getSelect();

		if ( !(t instanceof SelectNode) ){
			return null;
		}
		
		// Queries with GROUP BY or ORDER BY are left unchanged.
		if ( t.getGroupBy() != null && t.getGroupBy().size() > 0 ){
			return null;
		}
		
		if ( t.getOrderBy() != null && t.getOrderBy().size() > 0 ){
			return null;
		}
		
		TableName tb = t.getTable();
		if ( tb.isJoined() || tb.isSubquery() || tb.isTableFunction() || tb.isPivot() ){
			return null;
		}
		
		ColumnList<Column> sels = t.getColumns();
		if ( sels.size() == 0 ){
			return null;
		}
		
		for (Expression2 sc: sels ){
			if ( !isSumOrCountCall(sc) ){
				return null;
			}
		}
		
		Condition w = ((SelectNode)t).getWhere();
		ComparisonPredicate c = rewriteAggregateFilter(w);
		if ( c == null ){
			return null;
		}
		
		// Bails out when every aggregate matched but none was supported.
		if ( aggregates.size() == 0 ){
			return null;
		}
		
		// wrap the counting query as a derived table and filter on its result
		SelectNode innerSelect = (SelectNode)t.clone();
		TableName tbl = TableName.subQueryBuilder(innerSelect)
		                            .setAlias(t.getTable().getName())
		                            .build();
		RowList outerColumns = new RowList<Expression>();
		for ( Expression2 sc: t.getColumns() ){
			ColumnRef c2 = new ColumnRef(tbl,createCountExpr().getAlias(),sc.getAlias());
			outerColumns.add(c2);
		}
		
		SelectNode outerSelect = (SelectNode)t.clone();
		RowList innerColumns = new RowList<Expression>();
		innerColumns.add(createCountExpr());
		
		innerSelect.setWhere((Condition)null);
		innerSelect.setColumns(innerColumns);
		
		outerSelect.setWhere((Condition)null);
		outerSelect.setTable(tbl);
		outerSelect.setFilter(c);
		outerSelect.setColumns(outerColumns);
		
		return outerSelect;
	}
}
