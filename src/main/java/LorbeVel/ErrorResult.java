package LorbeVel;

/**
 * Writes an error response (error code, SQL state and message) to the client of the MySQL
 * protocol server.
 */
class ErrorResult extends AbstractDelegate
{
    private final ErrorCode error;

    ErrorResult(TaskContext owner, ErrorCode error)
    {
        super(owner);
        this.error = error;
    }

    @Override
    public void execute() throws RuntimeException
    {
        byte[] packet = PacketCodec.errorPacket((byte)1, error, owner.getCharset());
        owner.getOutput().write(packet, 0, packet.length);
    }

    /**
     * An error counts no rows.
     */
    @Override
    public long getRowCount()
    {
        return -1;
    }
}
