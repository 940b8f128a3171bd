package LorbeVel;

/**
 * Handler that ignores every call, for contexts where a handler is required but nothing should
 * happen.
 */
class NoOpListener3
	implements RequestHandler3
{
	@Override
	public void visit( CallContext2 context,
					  AttributeItem item ) throws ODataException
	{
		// do nothing
	}

	@Override
	public void handle( CallContext2 context ) throws ODataException
	{
		// do nothing
	}
}
