package LorbeVel;

/**
 * Base of the SQL expression tree: a node with a name and an optional alias that can be
 * evaluated once all its inputs are constant.
 */
public abstract class Expression2 implements CopyableObject, Cloneable
{
    private String name;
    private String alias;
    private boolean aliased;

    protected Expression2()
    {
    }

    protected Expression2(String name, String alias, boolean isAliased)
    {
        this.name = name;
        this.alias = alias;
        this.aliased = isAliased;
    }

    public String getName()
    {
        return this.name;
    }

    protected void setName(String name)
    {
        this.name = name;
    }

    /**
     * The alias given in the query, else the name.
     */
    public String getAlias()
    {
        return this.alias != null ? this.alias : this.name;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
        this.aliased = alias != null;
    }

    public boolean hasAlias()
    {
        return this.aliased;
    }

    public boolean isAliased()
    {
        return this.aliased;
    }

    /**
     * The column name the expression stands for: its name.
     */
    public String getColumnName()
    {
        return this.getName();
    }

    /**
     * The output label: the alias, else the name.
     */
    public String getLabel()
    {
        return this.getAlias();
    }

    /**
     * The table the expression reads from; null for an expression of no single table.
     */
    public Expression getTable()
    {
        return null;
    }

    public TableName getTableRef()
    {
        return this.getTable();
    }

    public boolean matchesName(String name)
    {
        return name != null && name.equalsIgnoreCase(this.getName());
    }

    /**
     * True when the value does not depend on any row.
     */
    public boolean isConstant()
    {
        return false;
    }

    public boolean isComputable()
    {
        return this.isConstant();
    }

    /**
     * The value of a constant expression; null when the expression is not constant.
     */
    public SqlValue getConstantValue()
    {
        return this.isConstant() ? this.evaluate() : null;
    }

    /**
     * The value of a constant expression; the NULL value when the expression is not constant.
     */
    public Value getValue()
    {
        return ExpressionUtils.toValue(this.getConstantValue());
    }

    /**
     * Computes the value; an expression that cannot be computed yields SQL NULL.
     */
    public SqlValue evaluate()
    {
        return SqlValue.nullValue();
    }

    /**
     * True when the value is known without reading a row (conditions: their outcome is known).
     */
    public boolean isSatisfied()
    {
        return ExpressionUtils.canEvaluate(this, false);
    }

    /**
     * The value when it is known without a row; else the NULL value.
     */
    public Value buildResult()
    {
        return ExpressionUtils.evaluate(this, false);
    }

    /**
     * Checks this node once it is placed under the given parent.
     */
    protected void validate(Expression2 parent)
    {
    }

    /**
     * Copies the state kept by subclasses from another node of the same kind.
     */
    protected void copyFrom(Expression2 other)
    {
    }

    /**
     * Copies name, alias and subclass state from another node.
     */
    protected void copyStateFrom(Expression2 other)
    {
        this.name = other.name;
        this.alias = other.alias;
        this.aliased = other.aliased;
        this.copyFrom(other);
    }

    @Override
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString()
    {
        return this.getAlias();
    }
}
