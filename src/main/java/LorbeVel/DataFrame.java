package LorbeVel;

/**
 * Data frame with optional padding.
 */
class DataFrame extends PacketHeader3 {

    private int padLength = 0;
    private byte[] padding = null;

    public void setPadding(byte[] inbuffer, int start, int padLength) {
        this.padding = new byte[padLength];
        if (padLength > 0)
            System.arraycopy(inbuffer, start, padding, 0, padLength);
    }

    public int getPadLength() {
        return padLength;
    }

    public byte[] getPadding() {
        return padding;
    }

    public boolean isPadded() {
        boolean value = false;

        // Bit 8 of the status marks padding, as toBytes and fromBytes use it.
        value = (getStatus() & 8) == 8;

        return value;
    }

    public void markPadded() {
        setStatus(getStatus() | 1);
    }

    @Override
    public byte[] toBytes() {
        SshPacket packet = null; // data payload

        // create payload data
        packet = new SshPacket();

        // write padding?
        if (padLength > 0) {
            // The pad length is written as a single byte, so values above 255 wrap.
            packet.writeByte((byte) padLength);
            setStatus(getStatus() | 8); // mark padded if
                                        // not already so
        } // add padding

        // insert original payload
        packet.writeBytes(padding);

        // add padding
        if (padLength > 0)
            packet.writeBytes(new byte[padLength]); // zeros out

        setMessageType(0);
        setPayload(packet.toBytes()); // add to header

        return super.toBytes();
    }

    @Override
    public void fromBytes(byte[] inbuffer) {
        super.fromBytes(inbuffer);

        // Payload Construction
        byte[] payload = getPayload();
        SshPacket packet = new SshPacket(payload);
        int dataLen = getLength();
        if ((getStatus() & 8) == 8) {
            padLength = packet.readByte() & 0xFF; // no unsigned, so convert
            // The data length excludes the pad-length byte and the padding. For example, a length
            // of 20 with 4 pad bytes leaves 15 data bytes.
            dataLen = dataLen - 1 - padLength;

            // padded
            if (this.getPadLength() >= this.getLength())
                throw new SshException(1,
                                    "PROTOCOL_ERROR: Receive Data Frame with PadLength " + this
                                            .getPadLength() + " more than dataLen " + dataLen + ".");
        } // remove padding

        padding = packet.readBytes(dataLen);
    }
}
