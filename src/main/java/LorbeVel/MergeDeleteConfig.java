package LorbeVel;

public class MergeDeleteConfig extends ContextHolder
{
	/**
	 * Fixes the context type to MERGE_DELETE and adds no other state.
	 */
	public MergeDeleteConfig()
	{
		super(MergeActionType.MERGE_DELETE);
	}
}
