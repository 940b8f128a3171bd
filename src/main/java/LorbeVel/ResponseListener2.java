package LorbeVel;

/**
 * Told of what a message component records while it handles a message: status codes, attributes
 * (name and value), entries, data blocks and option lists.
 */
public interface ResponseListener2 {

	void recordCode(int code, String text);

	void recordAttribute(String name, String value);

	void recordEntry(String name, String value, String detail, String extra);

	void recordBytes(String name, String value, String detail, byte[] data);

	void recordArray(String name, String[] values, String detail, boolean[] flags);
}
