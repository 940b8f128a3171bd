package LorbeVel;

/**
 * Reads and writes binary payloads.
 */
class BinaryBlock {

    protected long timestamp = 0;

    protected byte[] data = Constants.EMPTY;

    /**
     * Returns the timestamp.
     *
     * @return timestamp.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Writes the block to the specified buffer.
     *
     * @param buffer Buffer used to write the block.
     */
    public void writeTo(VarLengthIntBuffer buffer) {
        // Subclasses fill timestamp and data in this hook before serialization.
        this.onBeforeWrite();

        buffer.writeVarInt(this.timestamp);
        buffer.writeLengthPrefixedBytes(this.data);
    }

    public void setData(byte[] data) {
        // Stores a copy of the array. The load hook is called only for non-empty data.
        this.data = ByteUtil.copyOf(data);

        if (this.data.length > 0) {
            this.onDataLoaded();
        }
    }

    protected void onBeforeWrite() {
    }

    protected void onDataLoaded() {
    }

    protected void setDataSafe(byte[] data) {
        if (data == null) {
            this.data = Constants.EMPTY;
        }

        this.data = ByteUtil.copyOf(data);
    }

    /**
     * Returns a BinaryBlock object based on the specified buffer contents.
     *
     * @param buffer Buffer used to generate the binary block.
     *
     * @return BinaryBlock object based on the specified buffer.
     */
    public static BinaryBlock readFrom(VarLengthIntBuffer buffer) {
        // Returns null without consuming anything when the type and length cannot be read or the
        // payload is incomplete, so the caller can retry once more bytes arrive.
        if (buffer.remaining() < 2) {
            return null;
        }

        int length = -1;
        int type = -1;
        int position = buffer.position();
        BinaryBlock block = null;

        try {
            type = (int) buffer.readVarIntValue();
            length = (int) buffer.readVarIntValue();
        } catch (Exception e) {
            buffer.seek(position);
            return null;
        }

        if (buffer.available() < length) {
            buffer.seek(position);
            return null;
        }

        // Frame type codes map to block classes; unknown types are skipped.
        switch (type) {
            case 0x00:
                block = new Http3Data();
                break;
            case 0x01:
                block = new Http3Headers();
                break;
            case 0x03:
                block = new CancelPushFrame();
                break;
            case 0x04:
                block = new Http3Settings();
                break;
            case 0x05:
                block = new Http3PushPromise();
                break;
            case 0x07:
                block = new GoawayFrame();
                break;
            case 0x0d:
                block = new MaxPushIdFrame();
                break;
            default:
                if (length > 0) {
                    buffer.readBytes(length);
                }

                // Unknown; continue reading
                buffer.writePair(0, buffer.position());
                buffer.compact();
                return BinaryBlock.readFrom(buffer);
        }

        block.setData(buffer.readBytes(length));

        buffer.writePair(0, buffer.position());
        buffer.compact();

        return block;
    }

}
