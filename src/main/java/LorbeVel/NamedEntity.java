package LorbeVel;

/**
 * Row value with the given name and a null second argument.
 */
class NamedEntity
    extends RowValue
{
    public NamedEntity(String name, QueryContext3 context)
    {
        super(name, null, context);
    }
}
