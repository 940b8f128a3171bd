package LorbeVel;

/**
 * Reads a response for an XmlDataSource3 that does not parse its data: the text goes to the data
 * source's write, which hands it to a parser only when one is set.
 */
class RawTextHandler implements CharSink {

	private final XmlDataSource3 source;

	RawTextHandler(XmlDataSource3 source) {
		this.source = source;
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws Exception {
		source.write(new String(cbuf, off, len));
	}

	@Override
	public void flush() throws Exception {
	}
}
