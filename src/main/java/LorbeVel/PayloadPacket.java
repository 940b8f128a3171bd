package LorbeVel;

/**
 * Packet of message type 6 whose payload is wrapped as a byte string.
 */
class PayloadPacket extends PacketHeader3 {

	private byte[] payload = null;

	/**
	 * Sets the payload that toBytes writes into the packet.
	 */
	public void setInnerPayload(byte[] payload) {
		this.payload = payload;
	}

	public byte[] getInnerPayload() {
		return payload;
	}

	public boolean isCompressed() {
		// Bit 0 of the status marks compression; markCompressed sets it and keeps the other bits.
		return (getStatus() & 0x01) == 1;
	}

	public void markCompressed() {
		setStatus(getStatus() | 0x01);
	}

	/**
	 * Serializes the payload into the packet, then packs the packet.
	 */
	@Override
	public byte[] toBytes() {
    // Serialize payload
    SshPacket payloadPacket = new SshPacket();
    payloadPacket.writeBytes(payload);
		// The message type is set on every serialization, overriding any earlier value.
		setMessageType(6);
		setPayload(payloadPacket.toByteArray());
		return super.toBytes();
	}

	/**
	 * Unpacks the packet, then reads the payload from it.
	 */
	@Override
	public void fromBytes(byte[] input) {
		super.fromBytes(input);
    // Deserialize payload
    payload = new SshPacket(getPayload()).readBytes();
	}

}
