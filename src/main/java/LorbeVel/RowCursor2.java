package LorbeVel;

class RowCursor2 extends AbstractRowCursor
{
	private MetadataCache state;

	/**
	 * The state is built from the bindings the base class set up, so it must be created after the
	 * super call.
	 */
	public RowCursor2(ConnectionContext2 globals)
	{
		super(globals, -1);
		state = MetadataCache.create(bindings);
	}

	@Override
	protected MetadataCache getState()
	{
		return state;
	}

	@Override
	protected void copyState()
	{
		// Replaces the state with a shared copy bound to the current bindings instead of reusing
		// the old instance.
		state = state.createShared(bindings);
	}

	@Override
	public void open() throws Exception
	{
		// nothing
	}

	@Override
	public void close() throws Exception
	{
		// After close the state is null, so reset or copyState before a new construction would
		// throw.
		state = null;
	}

	@Override
	public void reset() throws Exception
	{
		state = state.createShared(bindings);
	}
}
