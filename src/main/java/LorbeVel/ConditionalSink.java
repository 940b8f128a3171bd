package LorbeVel;

/**
 * Sink that applies a condition to the current path before writing.
 */
final class ConditionalSink extends DataSink
{
    /** Condition evaluator */
    private final PathFilter filter;
    /** Stored path */
    private final String name;
    /** Inner sink */
    private final ByteSink3 sink;

    /**
     * Create filter sink.
     *
     * @param name Stored path
     * @param filter Condition evaluator
     * @param sink Inner sink
     */
    public ConditionalSink(String name, PathFilter filter,
        ByteSink3 sink)
    {
        this.name = name;
        this.filter = filter;
        this.sink = sink;
    }

    /**
     * Writes the data when the path has no rule or its rule accepts it.
     *
     * @param buf    Buffer.
     * @param offset Offset.
     * @param len    Length.
     *
     * @throws RuntimeException Exception.
     */
    @Override
    public void write(byte[] buf, int offset, int len)
        throws RuntimeException
    {
        if (filter.getRule(name) == null ||
            filter.accepts(name))
        {
            sink.write(buf, offset, len);
        }
    }
}
