package LorbeVel;

/**
 * Answers COM_STMT_PREPARE: the statement's id with the numbers of its result columns and
 * parameters, then a field packet for each parameter and each column.
 */
final class DefaultClock extends AbstractDelegate
{
    private final QueryEntry entry;

    DefaultClock(TaskContext owner, QueryEntry entry)
    {
        super(owner);
        this.entry = entry;
    }

    @Override
    public void execute() throws RuntimeException
    {
        try
        {
            byte[] packets = PacketCodec.resultSetPackets((byte) 1,
                new ParameterSet((int) entry.id, entry.subclauseColumns, entry.filterColumns), false, owner.getCharset(), 0);
            owner.getOutput().write(packets, 0, packets.length);
        }
        catch (Exception e)
        {
            throw new RuntimeException(ErrorFormat.format(e), e);
        }
    }

    @Override
    public long getRowCount()
    {
        return -1;
    }
}
