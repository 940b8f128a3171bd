package LorbeVel;

/**
 * Binding type fixed to its three generic arguments, built from a transfer handler.
 */
class ItemBinding2
extends GenericBinding<StateHolder2, ObjectEntry, ConnectionProperties2>
implements Bindable
{
	public ItemBinding2( FileTransferHandler inst )
	{
		super( inst );
	}
}
