package LorbeVel;

/**
 * A packet whose payload is one int, sent as message type 3.
 */
class IntegerRecord extends PacketHeader3
{
    private int value;
    
    IntegerRecord() {
        this.value = 0;
    }
    
    public void setValue(final int value) {
        this.value = value;
    }
    
    public int getValue() {
        return this.value;
    }
    
    @Override
    public byte[] toBytes() {
        final SshPacket payload = new SshPacket();
        payload.writeInt(this.value);
        // The type and payload must be set before super.toBytes, which writes the header around
        // them.
        this.setMessageType(3);
        this.setPayload(payload.toByteArray());
        return super.toBytes();
    }
    
    @Override
    public void fromBytes(final byte[] packet) {
        super.fromBytes(packet);
        this.value = new SshPacket(this.getPayload()).readInt();
    }
}
