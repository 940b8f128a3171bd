package LorbeVel;

/**
 * Pairs a TableName with its position.
 */
class IndexedValue
{
    public final TableName value;
    public final int index;

    IndexedValue(int index, TableName value)
    {
        this.index = index;
        this.value = value;
    }
}
