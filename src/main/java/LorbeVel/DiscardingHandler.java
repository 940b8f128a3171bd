package LorbeVel;

/**
 * Reads a response for a request that does not parse its data: the characters are dropped.
 */
class DiscardingHandler implements CharSink {

	private final DataRequest request;

	DiscardingHandler(DataRequest request) {
		this.request = request;
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws Exception {
	}

	@Override
	public void flush() throws Exception {
	}
}
