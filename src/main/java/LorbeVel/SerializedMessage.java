package LorbeVel;

/**
 * Payload layout: a short version followed by one flags byte, sent as message type 2.
 */
class SerializedMessage extends PacketHeader3 {

	private int version = 0;

    private int flags = 0;

    @Override
    public byte[] toBytes() {
    	final SshPacket value = new SshPacket();
        value.writeShort(version);
        value.writeByte((byte) flags);
        setMessageType(2);
        setPayload(value.toByteArray());
    	return super.toBytes();
    }

	@Override
    public void fromBytes(byte[] src) {
    	super.fromBytes(src);
    	
    	final SshPacket value = new SshPacket(getPayload());
    	version = value.readShort();
		// The flags byte is masked to read it as 0 to 255.
		flags = value.readByte() & 0xff;
    }
}
