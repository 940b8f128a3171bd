package LorbeVel;

/**
 * Writes an OK packet to the output of the owning context.
 */
final class WriteTask extends AbstractDelegate
{
    /** Values for the response packet */
    private final OkResult params;
    /** Flag passed on to the packet encoder */
    private final boolean enabled;

    /**
     * Creates the task.
     *
     * @param context Context accessor
     * @param params Values for the response packet
     * @param enabled Flag passed on to the packet encoder
     */
    public WriteTask(TaskContext context, OkResult params, boolean enabled)
    {
        super(context);
        this.params = params;
        this.enabled = enabled;
    }

    /**
     * Writes the OK response packet.
     *
     * @throws RuntimeException On protocol or IO errors
     */
    @Override
    public void execute() throws RuntimeException
    {
        byte[] packet = PacketCodec.okPacket((byte)1, params.getAffectedRows(),
                params.getLastInsertId(), params.getWarnings(), params.getMessage(), enabled, owner.getCharset());
        owner.getOutput().write(packet, 0, packet.length);
    }

    /**
     * Returns the row count.
     *
     * @return Always -1
     */
    @Override
    public long getRowCount()
    {
        return -1;
    }
}
