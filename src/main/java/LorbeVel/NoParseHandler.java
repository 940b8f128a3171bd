package LorbeVel;

/**
 * Reads a response for a ContentLoader that does not parse its data: the characters are dropped.
 */
class NoParseHandler implements CharSink {

	private final ContentLoader loader;

	NoParseHandler(ContentLoader loader) {
		this.loader = loader;
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws Exception {
	}

	@Override
	public void flush() throws Exception {
	}
}
