package LorbeVel;

/**
 * A response whose packets are already built (a login's OK, error or auth switch): execute writes
 * them to the session's output.
 */
final class RawResponse implements CommandResult
{
    private final byte[] packets;

    private final PacketWriter output;

    RawResponse(byte[] packets, PacketWriter output)
    {
        this.packets = packets;
        this.output = output;
    }

    @Override
    public void execute() throws RuntimeException
    {
        output.write(packets, 0, packets.length);
    }

    /** It counts no rows. */
    @Override
    public long getRowCount()
    {
        return -1;
    }
}
