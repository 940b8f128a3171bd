package LorbeVel;

class PacketHeader2 
{
	public PacketHeader2()
	{}

	public PacketHeader2(RecordCursor buffer)
	{
		this.payload = buffer.getName();
		this.count = buffer.getEntryId();
		this.offset = buffer.getPattern();
	}
	
	public TextCursor payload;
	public short count, offset;

	public PacketHeader2 copy() {
		PacketHeader2 result = new PacketHeader2();
		result.count = count;
		result.offset = offset;
		// The payload is duplicated so the copy's cursor moves on its own; count and offset are
		// copied as values.
		result.payload = payload.copy();
		return result;
	}
}
