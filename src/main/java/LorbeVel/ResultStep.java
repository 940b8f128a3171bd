package LorbeVel;

/**
 * Writes a result set to the output of the owning context in the text protocol (its rows in the
 * binary one for a cursor set so, as a prepared statement's is): the header with
 * the column count, one field packet per column and an EOF packet, one packet per row, and a
 * final EOF packet that tells whether more results follow. The cursor is closed afterwards.
 */
final class ResultStep extends AbstractDelegate
{
    private final SourceNode log;

    private final ResultCursor2 cursor;

    private final boolean moreResults;

    private long rowCount;

    public ResultStep(SourceNode log, TaskContext owner, ResultCursor2 cursor, boolean moreResults)
    {
        super(owner);
        this.log = log;
        this.cursor = cursor;
        this.moreResults = moreResults;
    }

    @Override
    public void execute() throws RuntimeException
    {
        try
        {
            MemoryOutputStream out = new MemoryOutputStream();
            MemoryOutputStream buffer = new MemoryOutputStream();
            byte sequence = 1;
            int columnCount = cursor.getColumnCount();

            out.writeBytes(PacketCodec.resultSetHeaderPacket(buffer, sequence++, columnCount, null));
            buffer.reset();
            for (int i = 0; i < columnCount; i++)
            {
                out.writeBytes(PacketCodec.fieldPacket(buffer, sequence++, cursor.getColumn(i), "", false, owner.getCharset()));
                buffer.reset();
            }
            out.writeBytes(PacketCodec.eofPacket(buffer, sequence++, 0, 0, false));
            buffer.reset();

            // A streaming cursor is read row by row (format -1); a stored one by row index.
            if (cursor.isStreaming())
            {
                while (cursor.hasNext())
                {
                    PacketCodec.writeRow(buffer, cursor, -1, owner.getCharset());
                    out.writeBytes(PacketCodec.wrapPacket(buffer, sequence++));
                    buffer.reset();
                    rowCount++;
                }
            }
            else
            {
                for (int row = 0; row < cursor.getRowCount(); row++)
                {
                    PacketCodec.writeRow(buffer, cursor, row, owner.getCharset());
                    out.writeBytes(PacketCodec.wrapPacket(buffer, sequence++));
                    buffer.reset();
                    rowCount++;
                }
            }
            out.writeBytes(PacketCodec.eofPacket(buffer, sequence, 0, 0, moreResults));

            byte[] packets = out.toByteArray();
            owner.getOutput().write(packets, 0, packets.length);
        }
        catch (Exception e)
        {
            log.log(0, owner.getConnectionId(), ErrorFormat.format(e));
            throw new RuntimeException(ErrorFormat.format(e), e);
        }
        finally
        {
            cursor.close();
        }
    }

    /** The number of rows written. */
    @Override
    public long getRowCount()
    {
        return rowCount;
    }
}
