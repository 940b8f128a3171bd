package LorbeVel;

/**
 * Answers a command at once with an EOF packet holding the given warning count and server status
 * (the reply to COM_SET_OPTION).
 */
final class ImmediateResult extends AbstractDelegate
{
    private final ResultCode code;

    ImmediateResult(ResultCode code, TaskContext owner)
    {
        super(owner);
        this.code = code;
    }

    @Override
    public void execute() throws RuntimeException
    {
        byte[] packet;
        try
        {
            packet = PacketCodec.eofPacket(new MemoryOutputStream(), (byte) 1, this.code.getWarnings(),
                    this.code.getStatus(), false);
        }
        catch (Exception exception)
        {
            throw new RuntimeException(ErrorFormat.format(exception), exception);
        }
        owner.getOutput().write(packet, 0, packet.length);
    }

    @Override
    public long getRowCount()
    {
        return -1;
    }
}
