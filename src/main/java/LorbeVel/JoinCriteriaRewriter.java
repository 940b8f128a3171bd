package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves the criteria of inner-join ON clauses that test one column against a literal into the
 * WHERE clause, where they can be applied to the table on its own; the comparisons that link the
 * tables stay in the ON clause. Errors are added to the list.
 */
final class JoinCriteriaRewriter extends ExpressionVisitor
{
    public JoinCriteriaRewriter(ExpressionVisitor parent, List<Exception> errors)
    {
        super(parent, errors);
    }

    public void rewrite(AbstractLoadStatement statement, DataSource context, ProviderContext options)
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

        Expression from = select.getFrom();
        Condition where = select.getWhere();
        boolean changed = false;
        for (Join join : select.getJoins())
        {
            if (join.getJoinType() != RowMode.INNER || join.getCondition() == null)
                continue;
            List<Condition> kept = new ArrayList<Condition>();
            List<Condition> moved = new ArrayList<Condition>();
            split(join.getCondition(), kept, moved);
            // An ON clause is never left empty.
            if (moved.isEmpty() || kept.isEmpty())
                continue;
            for (Condition criterion : moved)
                where = where == null ? criterion : new LogicalCondition(where, BoolOp.And, criterion);
            from = ColumnFilter.replace(from, join, new Join(join.getJoinType(), join.getTable(),
                    ColumnLoader.combine(kept, BoolOp.And), join.getUsing(), join.getHint()));
            changed = true;
        }
        if (changed)
        {
            select.setFrom(from);
            select.setWhere(where);
        }
    }

    /** Sorts the AND-ed parts of the condition into those that stay and those that move. */
    private static void split(Expression2 condition, List<Condition> kept, List<Condition> moved)
    {
        if (condition instanceof LogicalCondition && ((LogicalCondition) condition).getOperator() == BoolOp.And
                && ((LogicalCondition) condition).getLeft() instanceof Condition
                && ((LogicalCondition) condition).getRight() instanceof Condition)
        {
            split(((LogicalCondition) condition).getLeft(), kept, moved);
            split(((LogicalCondition) condition).getRight(), kept, moved);
            return;
        }
        if (condition instanceof ComparisonPredicate && !(condition instanceof ConstantPredicate))
        {
            ComparisonPredicate p = (ComparisonPredicate) condition;
            if (p.getLeft() instanceof ColumnRef && p.getRight() != null && p.getRight().isConstant()
                    || p.getRight() instanceof ColumnRef && p.getLeft() != null && p.getLeft().isConstant())
            {
                moved.add((Condition) condition);
                return;
            }
        }
        kept.add((Condition) condition);
    }
}
