package LorbeVel;

/**
 * Forwards the progress of a BzipWriter to a ProgressSink; other callbacks are ignored.
 */
class BzipProgressAdapter implements ParserCallback {

	ProgressSink sink;

	/** The sink may be null; progress is then dropped. */
	public BzipProgressAdapter(ProgressSink sink) {
		this.sink = sink;
	}

	@Override
	public void onBlob(byte[] data, String name, long position, int count) {
		if (this.sink != null)
			this.sink.onChunk(position, count);
	}

	@Override
	public void onFlags(int code, boolean[] flags) {
	}

	@Override
	public void onIndex(int position) {
	}

	@Override
	public void onColumn(String name, int offset, int length, String section, boolean[] flags) {
	}

	@Override
	public void onNames(String[] names, boolean[] flags) {
	}
}
