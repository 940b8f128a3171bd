package LorbeVel;

/**
 * RESET_STREAM frame, type 4. Each field is written as a variable-length integer, in the order
 * stream id, application error code, final size.
 */
class ResetStreamFrame extends QuicFrame {

	public long streamId;

	public long appErrorCode;

	public long finalSize;

	public ResetStreamFrame() {
		frameType = 4;
	}

	public ResetStreamFrame(long streamId, long appErrorCode, long finalSize) {
		this.frameType = 4;
		this.streamId = streamId;
		this.appErrorCode = appErrorCode;
		this.finalSize = finalSize;
	}

	@Override
	public void read(VarLengthIntBuffer buf) {
		streamId = buf.readVarIntValue();
		appErrorCode = buf.readVarIntValue();
		finalSize = buf.readVarIntValue();
	}

	@Override
	public void write(VarLengthIntBuffer buf) {
		// Unlike read, write writes the type byte itself.
		buf.writeByte(4);
		buf.writeVarInt(streamId);
		buf.writeVarInt(appErrorCode);
		buf.writeVarInt(finalSize);
	}

	@Override
	public String toString() {
		return "RESET_STREAM: (StreamId: "+streamId+", AppErrorCode: "+appErrorCode+", FinalSize: "+finalSize+")";
	}
}
