package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Propagates criteria across inner-join equalities: with "a JOIN b ON a.id = b.aid" and
 * "WHERE a.id = 5", the criterion "b.aid = 5" is added to the WHERE clause, so the joined table
 * can be filtered on its own. Errors are added to the list.
 */
final class FieldMatcher extends ExpressionVisitor
{
    public FieldMatcher(ExpressionVisitor parent, List<Exception> errors)
    {
        super(parent, errors);
    }

    public void apply(AbstractLoadStatement statement, DataSource context, ProviderContext options)
    {
        try
        {
            visit(statement, context, options);
        }
        catch (Exception e)
        {
            errors.add(e);
        }
    }

    @Override
    public void visit(AbstractDatabaseCatalog node, DataSource context, ProviderContext options) throws Exception
    {
        if (!(node instanceof AbstractLoadStatement))
            return;
        if (node instanceof SetOperationQuery)
        {
            visit(((SetOperationQuery) node).getLeft(), context, options);
            visit(((SetOperationQuery) node).getRight(), context, options);
            return;
        }
        SelectNode select = (SelectNode) node;
        new ErrorCollectingVisitor2(this, errors, context, options).rewriteColumns(select);

        List<ComparisonPredicate> joinPairs = new ArrayList<ComparisonPredicate>();
        for (Join join : select.getJoins())
            if (join.getJoinType() == RowMode.INNER)
                collectEqualities(join.getCondition(), joinPairs, false);
        List<ComparisonPredicate> criteria = new ArrayList<ComparisonPredicate>();
        collectEqualities(select.getWhere(), criteria, true);
        if (joinPairs.isEmpty() || criteria.isEmpty())
            return;

        Condition where = select.getWhere();
        // Criteria added in this pass are propagated further, so chains of joins are followed.
        for (int i = 0; i < criteria.size(); i++)
        {
            ComparisonPredicate criterion = criteria.get(i);
            ColumnRef column = (ColumnRef) criterion.getLeft();
            for (ComparisonPredicate pair : joinPairs)
            {
                ColumnRef other = sameColumn(column, pair.getLeft()) ? (ColumnRef) pair.getRight()
                        : sameColumn(column, pair.getRight()) ? (ColumnRef) pair.getLeft() : null;
                if (other == null || hasCriterion(criteria, other, criterion.getRight()))
                    continue;
                ComparisonPredicate added = new ComparisonPredicate((Expression2) other.clone(), ComparisonOperator.EQUAL,
                        (Expression2) criterion.getRight().clone());
                criteria.add(added);
                where = new LogicalCondition(where, BoolOp.And, added);
            }
        }
        select.setWhere(where);
    }

    /** The column = column tests (or, for criteria, column = literal tests) of an AND chain. */
    private static void collectEqualities(Expression2 e, List<ComparisonPredicate> out, boolean literals)
    {
        if (e instanceof LogicalCondition && ((LogicalCondition) e).getOperator() == BoolOp.And)
        {
            collectEqualities(((LogicalCondition) e).getLeft(), out, literals);
            collectEqualities(((LogicalCondition) e).getRight(), out, literals);
            return;
        }
        if (!(e instanceof ComparisonPredicate) || e instanceof ConstantPredicate)
            return;
        ComparisonPredicate p = (ComparisonPredicate) e;
        if (p.getOperator() != ComparisonOperator.EQUAL || p.isNegated() || !(p.getLeft() instanceof ColumnRef))
            return;
        if (literals ? p.getRight() != null && p.getRight().isConstant() : p.getRight() instanceof ColumnRef)
            out.add(p);
    }

    private static boolean sameColumn(ColumnRef column, Expression2 other)
    {
        return other instanceof ColumnRef && StringUtils.equalsIgnoreCase(column.getName(), other.getName())
                && StringUtils.equalsIgnoreCase(column.getTableAlias(), ((ColumnRef) other).getTableAlias());
    }

    private static boolean hasCriterion(List<ComparisonPredicate> criteria, ColumnRef column, Expression2 value)
    {
        for (ComparisonPredicate criterion : criteria)
            if (sameColumn(column, criterion.getLeft())
                    && String.valueOf(criterion.getRight()).equals(String.valueOf(value)))
                return true;
        return false;
    }
}
