package LorbeVel;

/**
 * Binds bucket, object and part entries to a parent handler.
 */
class ItemBinding
    extends
        EntryBinding<BucketEntry, ObjectEntry, PartEntry>
    implements
        SqlNode
{
    /**
     ** Public constructor.
     **/
    public ItemBinding(FileTransferHandler parent)
    {
        super(parent);
    }
}
