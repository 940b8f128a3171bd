package LorbeVel;

/**
 * The start of a response body kept in memory (the response handler keeps about the first
 * kilobyte) so that an error can quote what the server sent. It counts the bytes it holds.
 */
public class BodyBuffer extends ResponseBuffer {
	private int size;

	@Override
	public void append(byte[] bytes, int offset, int count) throws ODataException {
		super.append(bytes, offset, count);
		size += count;
	}

	@Override
	public void abort() {
		super.abort();
		size = 0;
	}

	/** The number of bytes held. */
	public int size() {
		return size;
	}
}
