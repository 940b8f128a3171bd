package LorbeVel;

/**
 * Output is suppressed only while a source is set and has not finished; with no source set nothing
 * is suppressed.
 */
class CursorGuardOperator extends DelegatingListener2 implements BatchVisitor
{
	private NodeCache source;

	public CursorGuardOperator(FileTransferHandler handler)
	{
		super(handler);
	}

	public void setSource(NodeCache source)
	{
		this.source = source;
	}

	@Override
	protected boolean isSuppressed()
	{
		return this.source != null && !this.source.isFinished();
	}
}
