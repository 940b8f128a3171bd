package LorbeVel;

// Forwards chunk progress to a counter listener; other callbacks are ignored
class ProgressCallbackAdapter
	implements ParserCallback {

	CounterListener callback;

	/**
	 * The callback may be null. In that case chunk progress is simply dropped.
	 */
	public ProgressCallbackAdapter (
		CounterListener callback) {
		this.callback = callback;
	}

	@Override
	public void onNames (
		String[] values,
		boolean[] flags) {
	}

	@Override
	public void onBlob (
		byte[] data,
		String name,
		long position,
		int count) {
		// Only chunk events are forwarded: the position and count go to onCount.
		if (this.callback != null)
			this.callback.onCount (position, count);
	}

	@Override
	public void onColumn (
		String name,
		int first,
		int second,
		String text,
		boolean[] flags) {
	}

	@Override
	public void onIndex (
		int code) {
	}

	@Override
	public void onFlags (
		int code,
		boolean[] flags) {
	}
}
