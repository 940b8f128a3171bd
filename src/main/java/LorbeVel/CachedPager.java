package LorbeVel;

/**
 * A pager that can keep the rows it read as values (a RowValueSource) instead of a row list; a
 * result set is then read from those values.
 */
interface CachedPager extends ResultPager
{
    /** Whether the rows are held as values, so getValueSource gives them. */
    boolean isCached() throws Exception;

    RowValueSource getValueSource() throws Exception;
}
