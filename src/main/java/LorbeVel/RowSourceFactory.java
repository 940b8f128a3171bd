package LorbeVel;

/**
 * Stands in a query context's join cache for a merge-joined source that is read more than once,
 * until its rows are there: it holds how many readers the source has. The batch iterator that
 * replaces it is made with the context's own execution settings.
 */
class RowSourceFactory extends RowSource
{
    private final int rowCount;

    private RowSourceFactory(int rowCount)
    {
        this.rowCount = rowCount;
    }

    static RowSourceFactory create(int rowCount, ExecSettings settings)
    {
        return new RowSourceFactory(rowCount);
    }

    /** The number of readers of the source. */
    int getRowCount()
    {
        return rowCount;
    }
}
