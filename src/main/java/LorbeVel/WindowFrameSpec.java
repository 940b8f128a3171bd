package LorbeVel;

/**
 * The frame clause of a window: its unit (ROWS or RANGE) and its start and end bounds, each a
 * bound kind with its offset expression (null for UNBOUNDED and CURRENT ROW). A null end means
 * the frame ends at the current row.
 */
public class WindowFrameSpec
{
    private final WindowFrameType unit;
    private final CompositeResource start;
    private final CompositeResource end;

    public WindowFrameSpec(WindowFrameType unit, CompositeResource start, CompositeResource end)
    {
        this.unit = unit;
        this.start = start;
        this.end = end;
    }

    public WindowFrameType getUnit()
    {
        return unit;
    }

    public CompositeResource getStart()
    {
        return start;
    }

    public CompositeResource getEnd()
    {
        return end;
    }
}
