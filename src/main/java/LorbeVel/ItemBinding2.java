package LorbeVel;

/**
 * Binding type fixed to its three generic arguments, built from a transfer handler.
 */
class ItemBinding2
extends EntryBinding<StateHolder2, ObjectEntry, ConnectionProperties2>
implements FlagsCallback
{
	public ItemBinding2( FileTransferHandler inst )
	{
		super( inst );
	}
}
