package LorbeVel;

/**
 * A step of running a query that the trace listeners report (decomposing the query, pushing it
 * down to the source, executing, slicing...). A step has a description and a flag set by the code
 * that takes it; the shared constants are never changed: withDescription and withFlag give copies.
 */
public final class OptimizationStep
{
    public static final OptimizationStep DECOMPOSE = new OptimizationStep("Decompose query", false, false);
    public static final OptimizationStep PUSH_DOWN = new OptimizationStep("Push down query", false, true);
    public static final OptimizationStep PUSHING_QUERY = new OptimizationStep("Pushing query", false, true);
    public static final OptimizationStep METADATA_EVALUATION = new OptimizationStep("Evaluate metadata query", false, false);
    public static final OptimizationStep SUBQUERY_FILTER = new OptimizationStep("Sub-query filter", false, false);
    public static final OptimizationStep UPDATE_EMULATION = new OptimizationStep("Update emulation", false, false);
    public static final OptimizationStep EXECUTE_QUERY = new OptimizationStep("Execute query", true, true);
    public static final OptimizationStep SOURCE_EXECUTION = new OptimizationStep("Source execution", true, true);
    public static final OptimizationStep ASYNC_EXECUTION = new OptimizationStep("Asynchronous execution", true, false);
    public static final OptimizationStep SLICE_EXECUTION = new OptimizationStep("Slice execution", true, true);
    public static final OptimizationStep SLICING_SYNC = new OptimizationStep("Sliced execution", true, false);
    public static final OptimizationStep SLICING_ASYNC = new OptimizationStep("Asynchronous sliced execution", true, false);

    private final String description;
    private final boolean logged;
    private final boolean pushdown;
    private final boolean flag;

    private OptimizationStep(String description, boolean logged, boolean pushdown)
    {
        this(description, logged, pushdown, false);
    }

    private OptimizationStep(String description, boolean logged, boolean pushdown, boolean flag)
    {
        this.description = description;
        this.logged = logged;
        this.pushdown = pushdown;
        this.flag = flag;
    }

    public OptimizationStep withDescription(String description)
    {
        return new OptimizationStep(description, logged, pushdown, flag);
    }

    public OptimizationStep withFlag(boolean flag)
    {
        return new OptimizationStep(description, logged, pushdown, flag);
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * True for the steps that only happen when the query really runs; explain mode skips them.
     */
    public boolean isLogged()
    {
        return logged;
    }

    /**
     * True for steps that send work to the source; their time is measured.
     */
    public boolean isPushdown()
    {
        return pushdown;
    }

    public boolean isFlagged()
    {
        return flag;
    }

    public LogLevel getLevel()
    {
        return pushdown ? LogLevel.HIGH : LogLevel.UNKNOWN;
    }

    @Override
    public String toString()
    {
        return description;
    }
}
