package LorbeVel;

/*
  GOAWAY Frame
	0 1 2 3 4 5 6 7 8 9 0 1 2 3 5 6 6 7 7 8 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
	+---------------------------------------------------------------+
	|                          Stream ID (i)                      ...
	+---------------------------------------------------------------+

 /***********************************************************************************/
class GoawayFrame extends BinaryBlock {

	/**
	 * -1 means no stream id has been loaded or set.
	 */
	private long streamId = -1;

	public GoawayFrame() {

		//Goaway FrameType
		timestamp = 7;
	}

	public void setStreamId(long streamId) { this.streamId = streamId; }

	@Override
	protected void onBeforeWrite() {

		// The payload is just the stream id as a variable-length integer.
		VarLengthIntBuffer buffer = new VarLengthIntBuffer();

		buffer.writeVarInt(streamId);

		this.setDataSafe(buffer.toByteArray());
	}
	@Override
	protected void onDataLoaded() {

		VarLengthIntBuffer buffer = new VarLengthIntBuffer(data);

		this.streamId = buffer.readVarIntValue();
	}

	@Override
    public String toString() {

		StringBuilder stb = new StringBuilder();

		stb.append("[Http3.Goaway] Length("+ data.length + "), PushId/StreamId("+ streamId + ")");

        return stb.toString();
    }
}
