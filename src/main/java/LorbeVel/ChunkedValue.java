package LorbeVel;

import java.util.Vector;

/**
 * Serialized as one record: the string value, then a list of byte chunks. read and write must keep
 * that same order.
 */
class ChunkedValue {

	public String value = "";
	public Vector<byte[]> chunks = new Vector<>();
	
	public void read(BufferWriter buffwr) {
		buffwr.beginRecord();
		
		value = buffwr.readString();
		buffwr.beginList();
		
		// read appends to the existing chunk list and does not clear it first.
		while (buffwr.hasMoreElements()) {
			byte[] chunk = buffwr.readBytes();
			
			chunks.add(chunk);
		}
		buffwr.endList();
		
		buffwr.endRecord();
	}
	
	public void write(OutputBuffer buffer) {
		buffer.beginRecord();
		
		buffer.writeString(value);
		buffer.beginList();
		
		for (int i = 0; i < chunks.size(); i++) {
			buffer.writeBytes(chunks.get(i));
		}
		buffer.endList();
		
		buffer.endRecord();
	}
	
	@Override
	public String toString() {
		return value;
	}
}
