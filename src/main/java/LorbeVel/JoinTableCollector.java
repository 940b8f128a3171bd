package LorbeVel;

/**
 * A simple visitor for finding the potentially duplicate between ON predicate and table references.
 */
final class JoinTableCollector implements NodeVisitor2
{
    private final ColumnList<Expression> tables;
    private final ColumnList<Expression> sources;

    public JoinTableCollector(ColumnList<Expression> tableReferences,
                              ColumnList<Expression> orderedTableReferences)
    {
        tables = tableReferences;
        sources = orderedTableReferences;
    }

    @Override
    public void visit(Expression node) throws ODataException
    {
    }

    @Override
    public void visit(AbstractDatabaseCatalog node) throws ODataException
    {
    }

    @Override
    public void visit(Column node) throws ODataException
    {
    }

    @Override
    public void visit(Condition node) throws ODataException
    {
        // Only comparisons where both sides are plain columns are checked. Literals or expressions
        // on either side are skipped.
        if (node instanceof ComparisonPredicate)

        {
            ComparisonPredicate comparisonPredicate = (ComparisonPredicate)node;

            if (!(comparisonPredicate.getLeft() instanceof Column))
                return;
            if (!(comparisonPredicate.getRight() instanceof Column))
                return;

            Column leftColumn = (Column)comparisonPredicate.getLeft();
            Column rightColumn = (Column)comparisonPredicate.getRight();

            // Each column qualifier is checked against both the unordered and the ordered table
            // lists.
            TableAliasValidator.validateQualifier(leftColumn, tables, sources);
            TableAliasValidator.validateQualifier(rightColumn, tables, sources);
        }
    }

    @Override
    public void visit(VisitableEntry node) throws ODataException
    {
    }

    public static void collectTables(Expression expression, ColumnList<Expression> tables) throws ODataException
    {
        // A subquery takes precedence over a parent table. With neither one, nothing is collected.
        if (expression.hasSubQuery())

        {
            AbstractLoadStatement subSelect = expression.getSubQuery();

            try
            {
                applyVisitors(subSelect, tables);
            }
            catch (Exception ex)

            {
                throw ErrorFactory2.wrap(ex, new DataSourceException(ErrorCategory.SQL, StringUtils.getErrorMessage(ex)));
            }
        }
        else if (expression.hasParent())

        {
            Expression table = expression.getParent();

            try
            {
                ColumnList columnList = new ColumnList<>();
                // A parent table is wrapped as "SELECT *" so the same visitors can walk it as a
                // full statement.
                columnList.add(new WildcardMatcher2());

                SelectNode subSelect = new SelectNode(
                        columnList, null, null, new ColumnList<Expression2>(),
                        new ColumnList<OrderByItem>(), false, table, new ColumnList<ColumnExpression>(), false, null, null, false, null);
                applyVisitors(subSelect, tables);
            }
            catch (Exception ex)

            {
                throw ErrorFactory2.wrap(ex, new DataSourceException(ErrorCategory.SQL, StringUtils.getErrorMessage(ex)));
            }
        }
    }

    private static void applyVisitors(AbstractLoadStatement statement, ColumnList<Expression> target) throws Exception
    {
        ColumnList<Expression> innerTables;

        if (target != null && target.size() > 0)

        {
            // The caller's list is cloned, so tables collected inside stay local and the caller's
            // list is left unchanged.
            innerTables = (ColumnList<Expression>)target.clone();
        }
        else

        {
            innerTables = new ColumnList<Expression>();
        }

        // References are collected before the validator runs, and the validator checks against
        // that filled list.
        statement.accept(new TableReferenceCollector(innerTables, new SchemaTransformer()));
        statement.accept(new TableAliasValidator(innerTables));
    }
}
