package LorbeVel;

class CancelPushFrame extends BinaryBlock {
	private long pushId = -1;
	public CancelPushFrame() {
		// This sets the frame's timestamp field to 3.
		this.timestamp = 3L;
	}

	@Override
	protected void onBeforeWrite() {
		VarLengthIntBuffer buffer = new VarLengthIntBuffer ();
		buffer.writeVarInt(this.pushId);
		// The push ID is written as a variable-length integer. -1 is written as is when no ID has
		// been loaded.
		setDataSafe(buffer.toByteArray());
	}
	
	@Override
	protected void onDataLoaded() {
		VarLengthIntBuffer buffer = new VarLengthIntBuffer (data);
		this.pushId = buffer.readVarIntValue();
	}
	
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder ();
		// This uses data, so it requires data to be loaded or written first.
		buffer.append ("[Http3.CancelPush] Length(" + data.length + "), PushId(" + this.pushId + ")");
		return buffer.toString();
	}
}
