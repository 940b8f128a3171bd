package LorbeVel;

/**
 * A row of the evaluation that carries the key group it was sorted or grouped under, and whether
 * it is complete.
 */
class KeyedTarget extends PlainTarget
{
    private final boolean complete;
    private final RowGroup keys;

    public KeyedTarget(int id, boolean complete, RowGroup keys)
    {
        super(id, 0);
        this.complete = complete;
        this.keys = keys;
    }

    public boolean isComplete()
    {
        return this.complete;
    }

    /** The key group; null when the row has none. */
    public RowGroup getKeys()
    {
        return this.keys;
    }
}
