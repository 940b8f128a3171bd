package LorbeVel;

/**
 * An ALTER TABLE statement: the table and the change made to it.
 */
public class DataStatement extends Node
{
    private UpdateTarget alteration;
    private boolean ifExists;

    public DataStatement(BaseSqlTransformer context)
    {
        super(context);
    }

    @Override
    public void execute(NodeVisitor2 visitor) throws Exception
    {
        visitor.visit(this);
    }

    public UpdateTarget getAlteration()
    {
        return this.alteration;
    }

    public UpdateTarget getTarget()
    {
        return this.alteration;
    }

    public void setAlteration(UpdateTarget alteration)
    {
        this.alteration = alteration;
    }

    public Expression getTableRef()
    {
        return this.getSchema();
    }

    public String getTableName()
    {
        return this.getSchema() == null ? null : this.getSchema().getName();
    }

    /** True for ALTER TABLE IF EXISTS. */
    public boolean isIfExists()
    {
        return this.ifExists;
    }

    public void setIfExists(boolean ifExists)
    {
        this.ifExists = ifExists;
    }

    @Override
    public boolean supportsUpdates()
    {
        return true;
    }

    @Override
    public Object clone()
    {
        DataStatement copy = new DataStatement(this.getContext());
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(Node node)
    {
        super.copyFrom(node);
        DataStatement source = (DataStatement) node;
        this.alteration = source.alteration;
        this.ifExists = source.ifExists;
    }
}
