package LorbeVel;

/**
 * Where a query element was written in the SQL text: the offset of its first character and the
 * offset just after its last one.
 */
final class Position
{
    private final int start;
    private final int end;
    /** Set on the position of a source that a merge join reads, so a query context may cache its rows. */
    boolean enabled;

    Position(int start, int end)
    {
        this.start = start;
        this.end = end;
    }

    int getStart()
    {
        return start;
    }

    int getEnd()
    {
        return end;
    }

    @Override
    public String toString()
    {
        return start + ".." + end;
    }
}
