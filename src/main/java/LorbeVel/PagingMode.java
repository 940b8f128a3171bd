package LorbeVel;

/**
 * How a connection reads the pages of a query, as the mode bits AbstractQueryExecutor.openPager
 * tests: cached, cursor (client-side paging), stream or inline; no bit set means the default
 * pager. A provider sets its own PagingMode as the PagingMode option; AUTO, used when none is
 * set, leaves every statement to the default pager.
 */
class PagingMode
{
    static final int PAGER_DEFAULT = 0;
    static final int PAGER_INLINE = 1;
    static final int PAGER_CACHED = 2;
    static final int PAGER_CURSOR = 4;
    static final int PAGER_STREAM = 8;

    static final PagingMode PAGER_AUTO = new PagingMode(PAGER_DEFAULT);

    private final int mode;

    PagingMode(int mode)
    {
        this.mode = mode;
    }

    /** The mode bits for the statement: the fixed mode this one was made with. */
    int resolveMode(Connection2 connection, ResultHandle handle)
    {
        return mode;
    }
}
