package LorbeVel;

/**
 * HTTP/3 MAX_PUSH_ID frame carrying the highest accepted push ID.
 */
class MaxPushIdFrame extends BinaryBlock {
    /**
     * Stays -1 until it is set or read from the frame data.
     */
    private long pushId = -1;
    
    public MaxPushIdFrame() {
        // 13 is the HTTP/3 MAX_PUSH_ID frame type (0x0d), held in the inherited timestamp field.
        timestamp = 13L;
    }
    
    public void setPushId(long pushId) { this.pushId = pushId; }
    
    @Override
    protected void onBeforeWrite() {
        VarLengthIntBuffer buffer = new VarLengthIntBuffer();
        // The payload is just the push ID as one variable-length integer.
        buffer.writeVarInt(pushId);
        setDataSafe(buffer.toBytes());
    }
    
    @Override
    protected void onDataLoaded() {
        VarLengthIntBuffer buffer = new VarLengthIntBuffer(data);
        pushId = buffer.readVarIntValue();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[Http3.MaxPushId] Length(" + data.length + "), PushId(" + pushId + ")");
        return sb.toString();
    }
}
