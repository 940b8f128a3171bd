package LorbeVel;

class FixedTypeHandler extends PgpPacket
{
    public FixedTypeHandler()
    {
        // Packet type 17.
        setTag(17);
    }

    /** The packet has no fields: its body is kept as read. */
    @Override
    protected void encodeBody(TextBuffer3 out) {
    }

    @Override
    protected void decodeBody() {
    }
}
