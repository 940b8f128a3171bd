package LorbeVel;

/**
 * The responses to the statements of one query, run in order.
 */
final class CompositeStep implements Clock
{
    private final ExecutionStep[] steps;

    CompositeStep(ExecutionStep[] steps)
    {
        this.steps = steps;
    }

    @Override
    public void execute() throws RuntimeException
    {
        for (ExecutionStep step : steps)
        {
            if (step != null)
            {
                step.execute();
            }
        }
    }

    /**
     * The rows of all steps together; -1 when no step counts rows.
     */
    @Override
    public long getRowCount()
    {
        long total = -1;
        for (ExecutionStep step : steps)
        {
            long n = step == null ? -1 : step.getRowCount();
            if (n >= 0)
            {
                total = total < 0 ? n : total + n;
            }
        }
        return total;
    }
}
