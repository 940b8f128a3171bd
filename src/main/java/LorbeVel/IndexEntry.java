package LorbeVel;

/**
 * A row limit registered for a column in the query context's properties, under the column's id
 * (InListFilter reads it as the least row limit of the column's IN list).
 */
class IndexEntry
{
    private final int index;
    private final boolean valid;

    IndexEntry(int index, boolean valid)
    {
        this.index = index;
        this.valid = valid;
    }

    int getIndex()
    {
        return index;
    }

    boolean isValid()
    {
        return valid;
    }
}
