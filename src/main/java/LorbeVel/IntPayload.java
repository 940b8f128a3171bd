package LorbeVel;

/**
 * Generic class for standard header packet with an integer payload.
 */
class IntPayload extends PacketHeader3
{
    private int value = 0;

    public void setValue(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    @Override
    public byte[] toBytes()
    {
        ItemRef data = new ItemRef();
        data.writeInt(this.value);

        // The message type is forced to 8 before the header is serialized.
        setMessageType(8);
        setPayload(data.toByteArray());

        return super.toBytes();
    }

    @Override
    public void fromBytes(byte[] buf)
    {
        super.fromBytes(buf);

        // The payload is read back as one int, matching toBytes.
        ItemRef data = new ItemRef(getPayload());
        this.value = data.readInt();
    }
}
