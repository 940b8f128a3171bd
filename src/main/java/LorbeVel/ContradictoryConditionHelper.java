package LorbeVel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds AND-ed criteria that can never hold together, a column compared for equality with two
 * different literals (a = 1 AND a = 2), and replaces them with FALSE, so the query is known to
 * return no rows. Strings are compared without regard to case.
 */
class ContradictoryConditionHelper extends SqlTreeTransformer
{
    public void check(Sql statement) throws Exception
    {
        processStatement(statement);
    }

    @Override
    protected Condition rewriteCondition(Condition condition) throws Exception
    {
        Condition rv = super.rewriteCondition(condition);
        if (!(rv instanceof LogicalCondition) || ((LogicalCondition) rv).getOperator() != BoolOp.And)
            return rv;
        List<ComparisonPredicate> equalities = new ArrayList<ComparisonPredicate>();
        collect(rv, equalities);
        for (int i = 0; i < equalities.size(); i++)
            for (int j = i + 1; j < equalities.size(); j++)
                if (contradicts(equalities.get(i), equalities.get(j)))
                    return new ComparisonPredicate(null, ComparisonOperator.FALSE, null);
        return rv;
    }

    /** The column = literal tests of an AND chain. */
    private static void collect(Expression2 e, List<ComparisonPredicate> out)
    {
        if (e instanceof LogicalCondition && ((LogicalCondition) e).getOperator() == BoolOp.And)
        {
            collect(((LogicalCondition) e).getLeft(), out);
            collect(((LogicalCondition) e).getRight(), out);
            return;
        }
        if (!(e instanceof ComparisonPredicate) || e instanceof ConstantPredicate)
            return;
        ComparisonPredicate p = (ComparisonPredicate) e;
        if (p.getOperator() == ComparisonOperator.EQUAL && !p.isNegated() && p.getLeft() instanceof ColumnRef
                && p.getRight() != null && p.getRight().isConstant())
            out.add(p);
    }

    private static boolean contradicts(ComparisonPredicate a, ComparisonPredicate b)
    {
        ColumnRef left = (ColumnRef) a.getLeft();
        ColumnRef right = (ColumnRef) b.getLeft();
        if (!StringUtils.equalsIgnoreCase(left.getName(), right.getName())
                || !StringUtils.equalsIgnoreCase(left.getTableAlias(), right.getTableAlias()))
            return false;
        SqlValue x = a.getRight().evaluate();
        SqlValue y = b.getRight().evaluate();
        if (x == null || y == null || x.isNull() || y.isNull() || x.getValueType() != y.getValueType())
            return false;
        if (x.getValueType() == ValueType.NUMBER)
        {
            try
            {
                return new BigDecimal(x.getString("").trim()).compareTo(new BigDecimal(y.getString("").trim())) != 0;
            }
            catch (NumberFormatException e)
            {
                return false;
            }
        }
        return !x.getString("").equalsIgnoreCase(y.getString(""));
    }
}
