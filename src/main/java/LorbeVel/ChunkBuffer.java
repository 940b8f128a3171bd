package LorbeVel;

/**
 * Message chunk. A type and sequence of -1 mean unset.
 */
class ChunkBuffer {

    public int messageType = -1;
    public int sequence = -1;
    public ByteBuffer3 payload = new ByteBuffer3();
    public byte[] header = ConfigurableProcessor.EMPTY_BYTES;

    public ChunkBuffer() {
    }

    public ChunkBuffer(int messageType2, byte[] payload2) {
        this.messageType = messageType2;
        this.payload.append(payload2);
    }
}
