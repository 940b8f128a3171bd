package LorbeVel;

/**
 * Fits the database qualifier of each table a MySQL-protocol statement names (its catalog when
 * given, else its schema) to the connection the statement is sent to. Mode 1 drops it, for a
 * database that has a connection of its own; mode 3 makes the database set here the table's
 * catalog, for a database served through the shared connection.
 */
final class SchemaTableVisitor extends TableVisitor
{
    private String database;

    private final int mode;

    SchemaTableVisitor(String database, int mode)
    {
        this.database = database;
        this.mode = mode;
    }

    public void setDatabase(String database)
    {
        this.database = database;
    }

    @Override
    protected Expression rewriteFromClause(Expression exp) throws Exception
    {
        Expression table = super.rewriteFromClause(exp);
        if (table == null || table.hasSubQuery() || !table.hasName())
            return table;

        String catalog = table.getPrefix();
        String schema = table.getSuffix();
        if (catalog != null)
            catalog = null;
        else
            schema = null;
        if (mode == 3)
            catalog = database;

        if (java.util.Objects.equals(catalog, table.getPrefix()) && java.util.Objects.equals(schema, table.getSuffix()))
            return table;
        return new Expression.Builder(table).setParts(null).setPrefix(catalog).setSuffix(schema).build();
    }
}
