package LorbeVel;

/**
 * Passes the characters on to another sink but keeps the end of the data (flush) from it, so the
 * owner of that sink ends its output itself, later (e.g. with finish).
 */
public class DelegatingWriter implements CharSink {

	private final CharSink target;

	public DelegatingWriter(CharSink target) {
		this.target = target;
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws Exception {
		target.write(cbuf, off, len);
	}

	@Override
	public void flush() throws Exception {
		// the end of the data is not passed on
	}
}
