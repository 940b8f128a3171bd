package LorbeVel;

/**
 * Adds nothing to PushdownWrapper beyond a public constructor.
 */
public class BaseWrapper extends PushdownWrapper 
{
	public BaseWrapper(QueryPushdown currentNode)
	{
		super(currentNode);
	}

}
