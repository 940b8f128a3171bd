package LorbeVel;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The sorted rows of an external sort, merged from its runs while they are iterated (see
 * ExternalSortMerger). The runs are read once, so the rows can be iterated once.
 */
class SortedResultCollection extends AbstractCollection<Target>
{
    private final ArrayList<DataReader> runs;
    private final int[] runLengths;
    private final SortContext context;
    private final int limit;
    private final int size;

    /** At most limit rows when limit is not negative. */
    SortedResultCollection(ArrayList<DataReader> runs, int[] runLengths, SortContext context, int limit)
    {
        this.runs = runs;
        this.runLengths = runLengths;
        this.context = context;
        this.limit = limit;
        int total = 0;
        for (int length : runLengths)
        {
            total += length;
        }
        this.size = limit >= 0 ? Math.min(total, limit) : total;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<Target> iterator()
    {
        return new ExternalSortMerger(this.runs, this.runLengths.clone(), this.context, this.limit);
    }

    /** Closes the readers of the runs. */
    void release()
    {
        for (DataReader run : this.runs)
        {
            run.close();
        }
    }

    @Override
    public int size()
    {
        return this.size;
    }
}
