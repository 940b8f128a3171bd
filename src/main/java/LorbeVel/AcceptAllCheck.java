package LorbeVel;

/**
 * Transformer whose visit accepts every catalog element it is given.
 */
class AcceptAllCheck
	extends SqlTreeTransformer
{
	@Override
	protected boolean visit(AbstractDatabaseCatalog element)
		throws Exception
	{
		// Returning true unconditionally means no element is ever rejected.
		return true;
	}
}
