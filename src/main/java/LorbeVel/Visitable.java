package LorbeVel;

/**
 * A node of the query tree that a NodeVisitor2 can visit. The node hands itself to the visit
 * overload of its kind; node classes with children of their own override accept.
 */
interface Visitable
{
    default void accept(NodeVisitor2 visitor) throws Exception
    {
        if (this instanceof Expression)
        {
            visitor.visit((Expression)this);
        }
        else if (this instanceof Column)
        {
            visitor.visit((Column)this);
        }
        else if (this instanceof AbstractDatabaseCatalog)
        {
            visitor.visit((AbstractDatabaseCatalog)this);
        }
        else if (this instanceof Condition)
        {
            visitor.visit((Condition)this);
        }
        else if (this instanceof VisitableEntry)
        {
            visitor.visit((VisitableEntry)this);
        }
    }
}
