package LorbeVel;

/**
 * A statement as the MySQL-protocol server logs, audits and checks it: its SQL text (for some
 * statements printed back from the parsed tree) with the parsed statement, the database it names
 * and the privilege it needs.
 */
final class ResolvedStatement
{
    private final String sql;

    private final Node statement;

    private ResolvedStatement(String sql, Node statement)
    {
        this.sql = sql;
        this.statement = statement;
    }

    static ResolvedStatement of(String sql, Node statement)
    {
        return new ResolvedStatement(sql, statement);
    }

    public String getSql()
    {
        return sql;
    }

    public Node getStatement()
    {
        return statement;
    }

    /** The first database the statement's tables name, or defaultName when they name none. */
    public String getDatabaseName(String defaultName)
    {
        String[] names = statement == null ? new String[0]
            : new ColumnNameCollector(ExprParser.fromStatement(statement)).getNames();
        return names.length > 0 ? names[0] : defaultName;
    }

    /**
     * The privilege the user needs on the database to run the statement; null for statements that
     * need none (SET, USE, variables and the statements answered with OK alone).
     */
    public PrivilegeType getRequiredPrivilege()
    {
        if (statement instanceof AbstractLoadStatement || statement instanceof DescribeStatement
            || statement instanceof ShowStatement)
            return PrivilegeType.Select_priv;
        if (statement instanceof ValuesStatement || statement instanceof InsertStatement)
            return PrivilegeType.Insert_priv;
        if (statement instanceof SubqueryTable)
            return PrivilegeType.Update_priv;
        if (statement instanceof NestedQuery)
            return PrivilegeType.Delete_priv;
        if (statement instanceof CallStatement || statement instanceof ParameterizedCall)
            return PrivilegeType.Execute_priv;
        if (statement instanceof CreateUserStatement)
            return PrivilegeType.Create_user_priv;
        if (statement instanceof CreateDatabaseStatement || statement instanceof CreateObjectStatement)
            return PrivilegeType.Create_priv;
        if (statement instanceof DropStatement)
            return PrivilegeType.Drop_priv;
        if (statement instanceof DatabaseOrUserStatement)
            return PrivilegeType.Alter_priv;
        if (statement instanceof GrantStatement || statement instanceof RevokeStatement)
            return PrivilegeType.Grant_priv;
        return null;
    }
}
