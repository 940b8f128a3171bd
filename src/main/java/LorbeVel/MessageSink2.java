package LorbeVel;

public interface MessageSink2 extends BaseCallback {
	void writeText(int opcode, String value);

	void writeLabel(int opcode, String labelId);

	void writeName(int opcode, String address);

	void writeEntry(String key, String value);

	/**
	 * offset is a long while length is an int, so one blob write is limited to int range.
	 */
	void writeBlob(int opcode, long offset, int length, byte[] data);

	void writeBytes(String key, byte[] data);
}
