package LorbeVel;

/**
 * A table reference of a query: the catalog (prefix), schema (suffix) and name of a table, or a
 * sub-query, join or table function standing in its place, with its alias. {@link Expression} is
 * the implementation; the static builders create one.
 */
public abstract class TableName
{
    public abstract String getName();

    public abstract String getAlias();

    /** The catalog of the table, or null. */
    public abstract String getPrefix();

    /** The schema of the table, or null. */
    public abstract String getSuffix();

    public abstract String getPath();

    public abstract TableName getParent();

    public abstract boolean hasParent();

    public abstract AbstractLoadStatement getSubQuery();

    public abstract boolean hasSubQuery();

    public abstract Join getPredicate();

    public abstract boolean hasPredicate();

    public abstract SpecPair getNamespace();

    public abstract boolean hasNamespace();

    public abstract JoinItem getLocation();

    public abstract boolean hasLocation();

    public abstract BatchEntry getStep();

    public abstract boolean isAnonymous();

    public String getCatalog()
    {
        return getPrefix();
    }

    public String getSchema()
    {
        return getSuffix();
    }

    public String getTable()
    {
        return getName();
    }

    /**
     * The dotted path of catalog, schema and name.
     */
    public String getFullName()
    {
        return getPath();
    }

    /**
     * The join condition of a joined table.
     */
    public Join getJoin()
    {
        return getPredicate();
    }

    public boolean hasName()
    {
        return getName() != null && !isAnonymous();
    }

    public boolean isSubquery()
    {
        return hasSubQuery();
    }

    /**
     * True for the right side of a join.
     */
    public boolean isNested()
    {
        return hasParent();
    }

    /**
     * Whether the rows of this source may be shared by the statements that read it; only a source
     * marked for a merge join is (see Expression).
     */
    public boolean isReusable()
    {
        return false;
    }

    public boolean isJoined()
    {
        return hasParent() || hasPredicate();
    }

    public boolean isFunction()
    {
        return hasLocation();
    }

    public boolean isTableFunction()
    {
        return hasLocation();
    }

    public boolean isPivot()
    {
        return getStep() != null;
    }

    public static Expression.Builder builder(String name)
    {
        return Expression.builder(name);
    }

    public static Expression.Builder named(String name)
    {
        return Expression.builder(name);
    }

    public static Expression.Builder namedBuilder(String name)
    {
        return Expression.builder(name);
    }

    public static Expression.Builder builder(String catalog, String schema, String name)
    {
        return Expression.builder(catalog, schema, name);
    }

    /**
     * A builder for an anonymous table known only by its alias.
     */
    public static Expression.Builder builderWithAlias(String alias)
    {
        return Expression.builder("____").setAlias(alias);
    }

    public static Expression.Builder builderFrom(TableName table)
    {
        return Expression.builderFrom((Expression) table);
    }

    public static Expression.QueryBuilder subQueryBuilder(AbstractLoadStatement subQuery)
    {
        return Expression.subQueryBuilder(subQuery);
    }

    public static Expression.JoinBuilder joinBuilder(TableName parent)
    {
        return Expression.joinBuilder((Expression) parent);
    }
}
