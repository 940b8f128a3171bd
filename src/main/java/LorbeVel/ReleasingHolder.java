package LorbeVel;

class ReleasingHolder
   implements Releasable
   {

	ResultDataHandler target = null;

	public ReleasingHolder( ResultDataHandler target)
		{
		this.target = target;
		} // End ReleasingHolder(ResultDataHandler)

	@Override
	public void release()
		throws Exception
		{
		// This drops the reference only. The target is not released or closed here.
		target = null;
		} // End release()

	} // End ReleasingHolder
