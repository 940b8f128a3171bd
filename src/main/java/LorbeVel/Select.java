package LorbeVel;

/**
 * A SELECT built by a connector for its own request: the columns it reads from one table.
 */
public class Select extends SelectNode
{
    public Select(BaseSqlTransformer context)
    {
        super(context);
    }

    @Override
    public Object clone()
    {
        Select copy = new Select(this.getContext());
        copy.copyFrom(this);
        return copy;
    }
}
