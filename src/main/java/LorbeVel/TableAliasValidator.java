package LorbeVel;

/**
 * Checks the table qualifiers of the columns compared in ON clauses: a qualifier naming a table of
 * the query must name one joined at or before that ON clause. Nested queries and joins are
 * checked with the tables of their own scope.
 */
final class TableAliasValidator implements NodeVisitor2
{
    private final ColumnList<Expression> tables;
    /** The tables of the FROM clause met so far, in join order. */
    private final ColumnList<Expression> sources = new ColumnList<Expression>();

    public TableAliasValidator(ColumnList<Expression> tables)
    {
        this.tables = tables;
    }

    @Override
    public void visit(Expression item) throws ODataException
    {
        sources.add(item);
        JoinTableCollector.collectTables(item, tables);
        if (item.hasPredicate() && item.getPredicate().getCondition() != null)
        {
            ColumnList<Expression> scope = new ColumnList<Expression>();
            scope.addAll(sources);
            scope.add(item.getPredicate().getTable());
            try
            {
                item.getPredicate().getCondition().process(new JoinTableCollector(tables, scope));
            }
            catch (ODataException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw ErrorFactory2.wrap(e, new DataSourceException(ErrorCategory.SQL, StringUtils.getErrorMessage(e)));
            }
        }
    }

    /**
     * Fails when the column's qualifier names a table of the query that is not among the sources.
     * Qualifiers naming no table of the query (outer references) are left to later stages.
     */
    public static void validateQualifier(Column column, ColumnList<Expression> tables, ColumnList<Expression> sources)
        throws ODataException
    {
        TableName qualifier = column.getQualifier();
        if (qualifier == null || contains(sources, qualifier.getName()) || !contains(tables, qualifier.getName()))
            return;
        throw ErrorFactory2.create(new DataSourceException.Builder().setCategory(ErrorCategory.SQL)
            .withMessage("The column '{0}.{1}' refers to a table that is joined after its ON clause.",
                qualifier.getName(), column.getName()).build());
    }

    private static boolean contains(ColumnList<Expression> list, String name)
    {
        for (Expression table : list)
            if (table != null && (StringUtils.equalsIgnoreCase(name, table.getAlias())
                    || table.getAlias() == null && StringUtils.equalsIgnoreCase(name, table.getName())))
                return true;
        return false;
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
    }

    @Override
    public void visit(VisitableEntry node) throws ODataException
    {
    }
}
