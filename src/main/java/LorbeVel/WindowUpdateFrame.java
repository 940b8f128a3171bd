package LorbeVel;

/**
 * An HTTP/2 WINDOW_UPDATE frame (type 8): the window increment for a stream, or for the whole
 * connection on stream 0.
 */
class WindowUpdateFrame {
    private int streamId;
    private int increment;

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    public void setIncrement(int increment) {
        this.increment = increment;
    }

    public byte[] toBytes() {
        byte[] p = { (byte) ((increment >>> 24) & 0x7F), (byte) (increment >> 16), (byte) (increment >> 8), (byte) increment };
        return FrameWriter.frame(8, 0, streamId, p, 0, p.length);
    }

    public String getSummary() {
        return "StreamId=" + streamId + ", Increment=" + increment;
    }
}
