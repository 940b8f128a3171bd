package LorbeVel;

import java.util.ArrayList;

/**
 * A row of the evaluation held as a list of values, with its id and prefix length (the form a
 * row is read back in from a sort run, see ValueCodec).
 */
class PlainTarget implements Target
{
    private final int id;
    private int prefixLength;
    private final ArrayList<Row> values;

    public PlainTarget(int id, int capacity)
    {
        this.id = id;
        this.values = new ArrayList<Row>(Math.max(capacity, 0));
    }

    public void addRow(Row value)
    {
        this.values.add(value);
    }

    @Override
    public boolean add(Row value)
    {
        return this.values.add(value);
    }

    @Override
    public int size()
    {
        return this.values.size();
    }

    @Override
    public Row getValue(int index)
    {
        return this.values.get(index);
    }

    @Override
    public Row set(int index, Row value)
    {
        return this.values.set(index, value);
    }

    @Override
    public int getId()
    {
        return this.id;
    }

    @Override
    public int getPrefixLength()
    {
        return this.prefixLength;
    }

    public void setPrefixLength(int prefixLength)
    {
        this.prefixLength = prefixLength;
    }
}
