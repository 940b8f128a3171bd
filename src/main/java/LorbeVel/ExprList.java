package LorbeVel;

import java.util.Vector;

/**
 * A Group of AbstractDataSpec children
 */
public class ExprList extends AbstractDataSpec
{
    /**
     * The child specs
     */
    private Vector children = new Vector();

    /**
     * Holds the DispatchHandler objects that dispatch forwards to.
     */
    private Vector listeners;

    /**
     * Constructor
     */
    public ExprList()
    {
            super();
            listeners = new Vector();
    }

    /**
     * Gets the Kind of AbstractDataSpec we are
     *
     * @return What AbstractDataSpec we are (a Group)
     */
    @Override
    public int getKind()
    {
            // Kind 2 marks a group; equalsSpec relies on this value before casting to ExprList.
            return (2);
    }

    /**
     * Gets the sum of the Categories of all Children
     */
    @Override
    public int getCategory()
    {
            // Sums recursively, since a child may itself be a group.
            int count = 0;
            for ( int i = 0 ; i < children.size() ; i++ )
                    count += ((AbstractDataSpec) children.elementAt(i)).getCategory();
            return (count);
    }

    /**
     * Gets the Number of Children (Items) in this Group
     *
     * @return How many Children (Elements) we have
     */
    public int childCount()
    {
            return (children.size());
    }

    /**
     * Gets the specified Child
     *
     * @param idx Which Child (Element) to retrieve
     * @return The requested Child (Element), or null if there is none
     */
    public AbstractDataSpec getChild(int idx)
    {
            // A negative index is not caught by this check and reaches elementAt.
            return ((idx < children.size()) ? (AbstractDataSpec) children.elementAt(idx) : null);
    }

    /**
     * Adds a Child (Element) to this Group
     *
     * @param member What Child to add
     */
    public void addChild(AbstractDataSpec member)
    {
            children.addElement(member);
    }


    /**
     * Adds a Child (ElementDefinition), directly, if you so choose.
     *
     *
     * @param type
     * @param size
     * @param digits
     * @param realOpt
     */
    public void addItem(int type, int size, int digits, boolean realOpt)
    {
            addNamedItem(type, size, digits, realOpt, "");
    }

    /**
     * Adds a Child (ElementDefinition), directly, if you so choose.
     *
     * @param type
     * @param size
     * @param digits
     * @param realOpt
     */
    public void addNamedItem(int type, int size, int digits, boolean realOpt, String name)
    {
            ElementDefinition elem = new ElementDefinition();
            // The name is derived from the parent name and the 1-based position, for example group
            // "G" with 2 children gives "G.3".
            elem.setName(getName() + '.' + (childCount() + 1));
            elem.setType(type);
            elem.setSize(size);
            elem.setDigits(digits);
            elem.setLabel(name);

            if (realOpt)
            {
                    // realOpt makes the element optional by setting minOccurs to 0.
                    elem.setMinOccurs(0);
            }

            addChild(elem);
    }

    /**
     * Forwards the call to every registered handler.
     */
    public void dispatch(DispatchContext depth, int recSock, String parentPos, int parentPos2, int recPos, int parentPos3, DataListener listener)
    {
            for ( int i = 0 ; i < listeners.size() ; i++ )
                    ((DispatchHandler) listeners.elementAt(i)).dispatch(depth, recSock, parentPos, parentPos2, recPos, parentPos3, listener);
    }

    @Override
    public boolean equalsSpec(AbstractDataSpec them)
    {
            // Kind is checked first so that the cast to ExprList below cannot fail.
            if (them.getKind() != 2)
                    return (false);

            else if (super.equalsSpec(them) == false)
                    return (false);

            else
            {
                    ExprList theirGroup = (ExprList) them;
                    Vector myMembers = children;
                    Vector theirMembers = theirGroup.children;

                    if ((myMembers == null))
                            myMembers = new Vector();
                    if ((theirMembers == null))
                            theirMembers = new Vector();

                    if (myMembers.size() != theirMembers.size())
                            return (false);

                    // Children are compared in order, so the same children in a different order
                    // are unequal.
                    for ( int i = 0 ; i < myMembers.size() ; i++ )
                    {
                            AbstractDataSpec me = (AbstractDataSpec) myMembers.elementAt(i);
                            AbstractDataSpec mine = (AbstractDataSpec) theirMembers.elementAt(i);

                            if ((me.getKind() != mine.getKind()) || (me.equalsSpec(mine) == false))
                                    return (false);
                    }

                    return (true);
            }
    }
}
