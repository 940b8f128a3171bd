package LorbeVel;

/**
 * STREAM_DATA_BLOCKED frame, type 21, carrying a stream ID and the data limit that blocked
 * sending.
 */
class StreamDataBlockedFrame extends QuicFrame
{
	public long streamId;
	public long maxStreamData;

	public StreamDataBlockedFrame()
	{
		this.frameType = 21;
	}

	public StreamDataBlockedFrame(long streamId, long maxStreamData)
	{
		this.frameType = 21;
		this.streamId = streamId;
		this.maxStreamData = maxStreamData;
	}

	@Override
	public void read(VarLengthIntBuffer readBuffer)
	{
		// Reads fields only; the type byte has already been consumed, while write emits it
		// itself.
		this.streamId = readBuffer.readVarIntValue();
		this.maxStreamData = readBuffer.readVarIntValue();
	}

	@Override
	public void write(VarLengthIntBuffer writeBuffer)
	{
		writeBuffer.writeByte(21);
		writeBuffer.writeVarInt(this.streamId);
		writeBuffer.writeVarInt(this.maxStreamData);
	}

	@Override
	public String toString()
	{
		return "STREAM_DATA_BLOCKED: (StreamID: " + this.streamId + ", MaxStreamData: " + this.maxStreamData + ")";
	}
}
