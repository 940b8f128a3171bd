package LorbeVel;

/**
 * HTTP/3 PUSH_PROMISE frame (type 5): the push ID and the encoded field section of the promised
 * request.
 */
class Http3PushPromise extends BinaryBlock {
  private long pushId = -1;
  private byte[] fieldSection = Constants.EMPTY;

  public Http3PushPromise() {
    timestamp = 5;
  }

  public long getPushId() {
    return pushId;
  }

  public byte[] getFieldSection() {
    return fieldSection;
  }

  @Override
  protected void onBeforeWrite() {
    VarLengthIntBuffer buffer = new VarLengthIntBuffer();
    buffer.writeVarInt(pushId);
    buffer.writeRaw(fieldSection);
    setDataSafe(buffer.toBytes());
  }

  @Override
  protected void onDataLoaded() {
    VarLengthIntBuffer buffer = new VarLengthIntBuffer(data);
    pushId = buffer.readVarIntValue();
    fieldSection = buffer.readBytes(buffer.remaining());
  }

  @Override
  public String toString() {
    return "[Http3.PushPromise] Length(" + data.length + "), PushId(" + pushId + ")";
  }
}
