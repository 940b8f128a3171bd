package LorbeVel;

/**
 * A loop of an EDI schema tree (node type 2): a named group of segments and inner loops.
 */
class NestedNameNode extends ElementTableImpl
{
	NestedNameNode(String name)
	{
		super(2, name);
	}

	/** A loop with no segments or loops in it. */
	public boolean isEmpty()
	{
		return getChildCount() == 0;
	}
}
