package LorbeVel;

/**
 * Fixed header layout: 4-byte length, 1-byte type, 1-byte status, a word for sequence, then the
 * payload. The length field counts payload bytes only.
 */
class PacketHeader3 {

    private int length = 0;
    private int messageType = 0;
    private int status = 0;
    private int sequence = 0;

    private byte[] payload = null;

    public int getLength() {
        return length;
    }

    public int getMessageType() {
        return messageType;
    }

    public int getStatus() {
        return status;
    }

    public int getSequence() {
        return sequence;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public byte[] toBytes() {
        SshPacket packet = new SshPacket();
        // A zero placeholder is written first and patched once the payload is known, so the header
        // can be written in one pass.
        packet.writeInt(0);
        packet.writeByte((byte) messageType);
        packet.writeByte((byte) status);
        packet.writeWord(sequence);
        if (payload != null) {
            packet.writeBytes(payload);
        }
        // For example, a 12-byte payload stores 12, and a null payload stores 0.
        packet.setIntAt(0, payload == null ? 0 : payload.length); // Fill 'length' field at offset 0
        return packet.toByteArray();
    }

    public void fromBytes(byte[] bytes) {
        SshPacket packet = new SshPacket(bytes);
        length = packet.readInt();
        // The mask reads the byte as unsigned 0 to 255, so a type written as 200 comes back as 200
        // and not -56.
        messageType = packet.readByte() & 0xFF;
        status = packet.readByte() & 0xFF;
        sequence = packet.readWord();
        // A header built from toBytes with a null payload reads back as an array of length 0
        // returned by readBytes, not as null.
        payload = packet.readBytes(length);
    }
}
