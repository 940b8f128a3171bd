package LorbeVel;

/**
 * Receives decoded characters.
 */
public interface CharWriter {
	/** Takes length characters of value from offset. */
	void write(char[] value, int offset, int length) throws Exception;
}
