package LorbeVel;

import java.util.Iterator;

/**
 * Static helpers that inspect expression lists, select nodes and join chains; every method returns
 * false unless its condition is positively found.
 */
public class ListUtil
{
    /**
     * Whether or not any of the specified Expressions (or one of their Arguments) is an Aggregate.
     *
     * @param functions The Expressions to check.
     * @return Whether or not any of the Expressions contain Aggregates
     */
    public static boolean containsAggregate(RowList<Expression2> functions)
    {
        boolean ret = false;
        for (Expression2 expr : functions)
        {
            // Stops at the first match, so an empty list yields false.
            if (isAggregateExpr(expr) == true)
            {
                ret = true;  // Found an Aggregate
                break;
            }
        }
        return ret;
    }

    /**
     * Whether or not the specified Function or one of its arguments (recursively) is an Aggregate.
     * @param expr The Function to check
     * @return If this Function or any of its Arguments recursively is an Aggregate.
     */
    public static boolean isAggregateExpr(Expression2 expr)
    {
        boolean ret = false;
        // Only AliasExpression can be or hold an aggregate here; any other expression type yields
        // false without looking deeper.
        if (expr instanceof AliasExpression)
        {
            AliasExpression f = (AliasExpression) expr;
            RowList<Expression2> args = f.getArguments();
            // A function that is itself an aggregate ends the check before its arguments are
            // visited.
            if (ExpressionUtils.isAggregateFunction(f.getFunctionName()) == true)
            {
                ret = true;
            }
            else
            {
                for (Iterator<Expression2> iter = args.iterator(); iter.hasNext();)
                {
                    // Recurses into each argument, so an aggregate nested at any depth counts.
                    if (ListUtil.isAggregateExpr(iter.next()) == true)
                    {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Whether or not one of the specified Expressions is a Function (or contains a Function).
     *
     * @param columns The List of Expressions to test
     * @return If any of the Expressions contain a Function
     */
    public static boolean containsMatchingFunction(RowList<Expression2> columns)
    {
        Iterator<Expression2> columnIter = columns.iterator();
        boolean ret = false;
        while (columnIter.hasNext())
        {
            // Nested functions count too, because ExpressionUtils.containsFunction is asked about
            // each whole column.
            if (ExpressionUtils.containsFunction(columnIter.next()) == true)
            {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Whether or not one of the specified Expressions is a matching Function (or contains a matching Function).
     *
     * @param columns The List of Expressions to test
     * @return If any of the Expressions contain a matching Function
     */
    public static boolean containsMatchingExpr(RowList<Expression2> columns)
    {
        boolean ret = false;
        for (Expression2 expr : columns)
        {
            if (isMatchingExpr(expr) == true)
            {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Same walk as isAggregateExpr, but it tests for matching functions; only AliasExpression
     * nodes are examined and their arguments are searched recursively.
     */
    public static boolean isMatchingExpr(Expression2 expr)
    {
        boolean ret = false;
        if (expr instanceof AliasExpression)
        {
            AliasExpression f = (AliasExpression) expr;
            RowList<Expression2> args = f.getArguments();
            if (QueryResolver2.isWindowFunction(f.getFunctionName()) == true)
            {
                ret = true;
            }
            else
            {
                for (Iterator<Expression2> iter = args.iterator(); iter.hasNext();)
                {
                    if (ListUtil.isMatchingExpr(iter.next()) == true)
                    {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Whether or not the specified Query uses multiple sources (Joins).
     * @param select The Select to check
     * @return Whether or not the Select uses multiple sources (if it is a Joined Select)
     */
    protected static boolean hasMultipleSources(QueryNode select)
    {
        boolean ret = false;
        // Only SelectNode carries a table list, so any other node counts as a single source.
        if (select instanceof SelectNode)
        {
            SelectNode baseSelect = (SelectNode) select;
            if (baseSelect.getTableList().size() > 1)
            {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Whether or not the specified Select only contains Aggregates over Literals.
     *
     * @param select The Select to check
     * @return True if at least one Aggregate over a Literal (or a column of a query without a real table)
     *         was found, and there is no GROUP BY entry, no SUM, COUNT or COUNT_BIG, no Aggregate over a
     *         non-Literal and no other kind of column
     */
    protected static boolean isAggregateOnly(AbstractLoadStatement select)
    {
        // hasLiterals must become true at least once, so a select with no columns returns false.
        boolean aggregateOnly = true, hasLiterals = false;

        if (select.getGroupBy().size() > 0)
        {
            aggregateOnly = false;
        }
        else
        {
            for (Expression2 col : select.getColumns())
            {
                if (col instanceof AliasExpression)
                {
                    AliasExpression f = (AliasExpression) col;
                    String funcName = f.getFunctionName();
                    // The name is normalized before each comparison, so case and spelling
                    // differences in SUM, COUNT and COUNT_BIG are absorbed.
                    if (StringUtils.areEqual("SUM", StringUtils.normalize(funcName)) == false
                            && StringUtils.areEqual("COUNT", StringUtils.normalize(funcName)) == false
                            && StringUtils.areEqual("COUNT_BIG", StringUtils.normalize(funcName)) == false)
                    {
                        if (ExpressionUtils.isAggregateFunction(funcName) == true)
                        {
                            // An aggregate with no arguments changes neither flag; only its first
                            // argument is inspected.
                            if (f.getArguments().size() > 0)
                            {
                                if (f.getArguments().get(0) instanceof Literal)
                                {
                                    hasLiterals = true; // We have some Literals
                                }
                                else
                                {
                                    hasLiterals = aggregateOnly = false;  // Aggregate over a non-Literal
                                    break;
                                }
                            }
                        }
                        else
                        {
                            // Non Aggregate Functions are ok
                            continue;
                        }
                    }
                    else
                    {
                        hasLiterals = aggregateOnly = false;  // SUM, COUNT or COUNT_BIG
                        break;
                    }
                }
                else if (col instanceof ReferenceExpression)
                {
                    // A ReferenceExpression counts as a literal only when the select has no table
                    // or uses the placeholder name NO_TABLE_QUERY_TABLE.
                    if (null != select.getTable() && !StringUtils.areEqual("NO_TABLE_QUERY_TABLE", select.getTableName()))
                    {
                        // Columns of a real table are skipped
                        continue;
                    }
                    else
                    {
                        hasLiterals = true;
                    }
                }
                else
                {
                    aggregateOnly = false; // Any other type is for sure not an Aggregate
                    break;
                }
            }
        }

        return (aggregateOnly && hasLiterals);
    }

    /**
     * Whether or not the specified TableName is a Join.
     *
     * @param tableName The TableName to check
     * @return If it is a Join or not
     */
    protected static boolean isJoinable(TableName tableName)
    {
        // Checks whether this table has a parent or, by following predicate right tables, whether
        // any of them has a parent.
        boolean isJoin = false;

        if (tableName.hasParent() == true)
        {
            isJoin = true;
        }
        else if (tableName.hasPredicate() == true)
        {
            isJoin = isJoinable(tableName.getPredicate().getRightTable());
        }

        return isJoin;
    }

    /**
     * Whether or not the specified TableName is a valid Flattened Join.
     *
     * @param tableName The TableName to check
     * @return If the Join is Flattenable
     */
    protected static boolean isFlattenable(TableName tableName)
    {
        boolean ret = true;

        // The parent chain is checked first; one failing ancestor makes the whole chain
        // non-flattenable.
        if (tableName.hasParent() == true)
        {
            ret = isFlattenable(tableName.getParent());
        }

        if (ret == true)
        {
            if (tableName.hasPredicate() == true)
            {
                Join join = tableName.getPredicate();
                // The right table is walked up to its topmost parent before being compared.
                TableName rightTableName = unwrapRight(join.getRightTable());

                // A nested predicate on the right table must use the same join type as this join.
                boolean predTypesOk = rightTableName.hasPredicate() == false
                        || join.getJoinType() == rightTableName.getPredicate().getJoinType();
                TableName leftTableName = tableName;

                if (tableName.hasParent() == true)
                {
                    // When a parent exists, the left side is the last right table reached through
                    // the parent's predicates.
                    leftTableName = unwrapLeft(tableName.getParent());
                }

                boolean matchesKeys = matchesJoinKeys(join.getCondition(), leftTableName, rightTableName);

                // The predicate must be ok, the predicate types must be ok, and the right table must be flattenable
                ret = (matchesKeys || null == join.getCondition()) && predTypesOk && isFlattenable(rightTableName);
            }
        }

        return ret;
    }

    /**
     * Whether or not the Predicate Criteria matches Keys mentioned in the specified Tables.
     *
     * @param criteria The Predicate Criteria to check (i.e. a=b)
     * @param leftTableName The TableName on the left-side
     * @param rightTableName The TableName on the right-side (that we want to Flatten)
     * @return If the criteria matches, and the right TableName can be flattened
     */
    protected static boolean matchesJoinKeys(Condition criteria, TableName leftTableName, TableName rightTableName)
    {
        boolean ret = false;
        // Only an equi-join Condition2 is considered, and both sides are cast to Assignment;
        // anything else returns false.
        if (criteria instanceof Condition2 && ColumnFilter.isEquiJoin(criteria) == true)
        {
            Assignment c = (Assignment) ((Condition2) criteria).getLeft();
            Assignment c2 = (Assignment) ((Condition2) criteria).getRight();

            // Either operand order is accepted, matching first by table name and then by alias.
            boolean c1HasColAndTable = StringUtils.areEqual(leftTableName.getName(), c.getTableName()) && StringUtils.areEqual(rightTableName.getName(), c2.getTableName());
            boolean c2HasColAndTable = StringUtils.areEqual(leftTableName.getName(), c2.getTableName()) && StringUtils.areEqual(rightTableName.getName(), c.getTableName());
            boolean c1HasAliasAndTable = StringUtils.areEqual(leftTableName.getAlias(), c.getTable().getAlias()) && StringUtils.areEqual(rightTableName.getAlias(), c2.getTable().getAlias());
            boolean c2HasAliasAndTable = StringUtils.areEqual(leftTableName.getAlias(), c2.getTable().getAlias()) && StringUtils.areEqual(rightTableName.getAlias(), c.getTable().getAlias());

            ret = c1HasColAndTable
                    || c2HasColAndTable
                    || c1HasAliasAndTable
                    || c2HasAliasAndTable;
        }

        return ret;
    }

    /**
     * Whether or not the specified Join is Simple. A missing Join is Simple; otherwise its condition
     * must pass ColumnFilter's check and the Join following its right table must be Simple as well.
     *
     * @param join The Join to check
     */
    protected static boolean isSimpleJoin(Join join)
    {
        boolean ret = true;

        // A null join ends the recursion and counts as simple.
        if (join != null)
        {
            ret = ColumnFilter.isEquiJoin(join.getCondition());

            if (ret)
            {
                ret = isSimpleJoin(join.getRightTable().getPredicate());
            }
        }

        return ret;
    }

    /**
     * Follows predicate right tables to the last one in the chain.
     */
    private static TableName unwrapLeft(TableName tableName)
    {
        TableName ret = tableName;

        if (tableName.hasPredicate() == true)
        {
            ret = unwrapLeft(tableName.getPredicate().getRightTable());
        }

        return ret;
    }

    /**
     * Follows parent links to the topmost table.
     */
    private static TableName unwrapRight(TableName tableName)
    {
        TableName ret = tableName;

        if (tableName.hasParent() == true)
        {
            ret = unwrapRight(tableName.getParent());
        }

        return ret;
    }

}
