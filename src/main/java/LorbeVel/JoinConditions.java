package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives joins without an ON clause the WHERE criteria that link them to the tables before them:
 * with "FROM a INNER JOIN b WHERE a.id = b.aid", the test a.id = b.aid becomes the ON clause of
 * the join with b. Cross joins and outer joins are left alone.
 */
final class JoinConditions extends ExpressionVisitor
{
    public JoinConditions(ExpressionVisitor parent, List<Exception> errors)
    {
        super(parent, errors);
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
        Expression from = select.getFrom();
        if (from == null || select.getWhere() == null)
            return;
        List<Condition> criteria = new ArrayList<Condition>();
        if (!collect(select.getWhere(), criteria))
            return;
        List<Expression> before = new ArrayList<Expression>();
        before.add(from);
        boolean changed = false;
        for (Join join : select.getJoins())
        {
            RowMode type = join.getJoinType();
            if (join.getCondition() == null && join.getUsing() == null && (type == RowMode.INNER || type == RowMode.NATURAL || type == RowMode.COMMA))
            {
                List<Condition> linking = new ArrayList<Condition>();
                for (Condition criterion : criteria)
                    if (links(criterion, before, join.getTable()))
                        linking.add(criterion);
                if (!linking.isEmpty())
                {
                    criteria.removeAll(linking);
                    from = ColumnFilter.replace(from, join, new Join(type, join.getTable(),
                            ColumnLoader.combine(linking, BoolOp.And), join.getUsing(), join.getHint()));
                    changed = true;
                }
            }
            before.add(join.getTable());
        }
        if (changed)
        {
            select.setFrom(from);
            select.setWhere(ColumnLoader.combine(criteria, BoolOp.And));
        }
    }

    /** The AND-ed parts of a condition; false when a part is no condition. */
    private static boolean collect(Expression2 condition, List<Condition> out)
    {
        if (condition instanceof LogicalCondition && ((LogicalCondition) condition).getOperator() == BoolOp.And)
            return collect(((LogicalCondition) condition).getLeft(), out)
                    && collect(((LogicalCondition) condition).getRight(), out);
        if (!(condition instanceof Condition))
            return false;
        out.add((Condition) condition);
        return true;
    }

    /** Whether the criterion compares a column of the table with a column of a table before it. */
    private static boolean links(Condition criterion, List<Expression> before, Expression table)
    {
        if (!(criterion instanceof ComparisonPredicate) || criterion instanceof ConstantPredicate)
            return false;
        ComparisonPredicate p = (ComparisonPredicate) criterion;
        if (!(p.getLeft() instanceof ColumnRef) || !(p.getRight() instanceof ColumnRef))
            return false;
        String left = ((ColumnRef) p.getLeft()).getTableAlias();
        String right = ((ColumnRef) p.getRight()).getTableAlias();
        return names(table, left) && namesAny(before, right) || names(table, right) && namesAny(before, left);
    }

    private static boolean namesAny(List<Expression> tables, String name)
    {
        for (Expression table : tables)
            if (names(table, name))
                return true;
        return false;
    }

    private static boolean names(Expression table, String name)
    {
        return name != null && table != null
                && StringUtils.equalsIgnoreCase(name, table.getAlias() != null ? table.getAlias() : table.getName());
    }
}
