package LorbeVel;

import java.util.Vector;

/**
 * Serialized as one record: the string value, then a list of byte chunks. read and write must keep
 * that same order.
 */
class ChunkedValue {

	public String value = "";
	public Vector<byte[]> chunks = new Vector<>();
	
	public void read(DerReader buffwr) {
		buffwr.beginSequence();
		
		value = buffwr.readString();
		buffwr.beginSequence();
		
		// read appends to the existing chunk list and does not clear it first.
		while (buffwr.hasMore()) {
			byte[] chunk = buffwr.readBytes();
			
			chunks.add(chunk);
		}
		buffwr.endSequence();
		
		buffwr.endSequence();
	}
	
	public void write(DerWriter buffer) {
		buffer.beginSequence();
		
		buffer.writeString(value);
		buffer.beginSequence();
		
		for (int i = 0; i < chunks.size(); i++) {
			buffer.writeBytes(chunks.get(i));
		}
		buffer.endSequence();
		
		buffer.endSequence();
	}
	
	@Override
	public String toString() {
		return value;
	}
}
