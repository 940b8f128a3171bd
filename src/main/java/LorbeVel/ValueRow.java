package LorbeVel;

import java.util.ArrayList;

/**
 * A row of a window function's processing: its values by position and a row count. The first row
 * of a partition holds the partition's row count (WindowedSelect.processRow); the window frame
 * keeps one-value rows for the states of its slots.
 */
class ValueRow extends ArrayList<Row> implements Target
{
    private final int id;
    private int count;

    ValueRow(int id)
    {
        this.id = id;
    }

    @Override
    public Row getValue(int index)
    {
        return get(index);
    }

    @Override
    public int getId()
    {
        return id;
    }

    /** The values carry no sort-key prefix. */
    @Override
    public int getPrefixLength()
    {
        return 0;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    /** A copy with the same id, values and count. */
    public ValueRow duplicate()
    {
        ValueRow copy = new ValueRow(id);
        copy.addAll(this);
        copy.count = count;
        return copy;
    }
}
