package LorbeVel;

/**
 * Adapter bound to a FileTransferHandler host.
 */
class ResultAdapter extends EntryBinding<StateHolder2, ObjectEntry, ConnectionProperties2> implements OptionSource
{

	public ResultAdapter(FileTransferHandler host)
	{
		super(host);
	}
}
