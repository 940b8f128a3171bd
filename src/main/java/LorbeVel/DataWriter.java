package LorbeVel;

public interface DataWriter {
	
	void writeBooleans(int i, boolean[] flags);
	
	void writeInt(int i);
	
	void writeRow(String source, int line, int column, String message, boolean[] flags);
	
	void writeStrings(String[] messages, boolean[] flags);
	
	/**
	 * Writes length bytes of data, tagged with their source and line.
	 */
	void writeBlob(byte[] messages, String source, long line, int length);

}
