package LorbeVel;

public class Keystream extends RandomSource {
	private int[] state;
	private int[] counters;

	public Keystream() {
		this.state = new int[256];
		this.counters = new int[2];
		this.counters[0] = 0;
		this.counters[1] = 0;
	}

	/**
	 * Resets both counters, then permutes the 256-entry state with the key bytes, cycling the key
	 * when it is shorter than 256.
	 */
	public void init(final byte[] key) {
		this.counters[0] = 0;
		this.counters[1] = 0;
		// With a null or empty key only the counters reset; the permutation is left as it was.
		if (key == null || key.length == 0) {
			return;
		}
		for (int i = 0; i < 256; ++i) {
			this.state[i] = i;
		}
		int j = 0;
		int k = 0;
		for (int i = 0; i < 256; ++i) {
			// The mask keeps k in 0..255, which also folds negative (signed) key bytes back into
			// range.
			k = (key[i % key.length] + this.state[i] + k & 0xFF);
			final int temp = this.state[i];
			this.state[i] = this.state[k];
			this.state[k] = temp;
		}
	}

	/** Sets the key: the same as init. */
	public void setKey(final byte[] key) {
		init(key);
	}

	/**
	 * Returns the live array, so writes to it change the keystream.
	 */
	public int[] getState() {
		return this.state;
	}

	/**
	 * XORs the buffer in place. The same call with the same key and stream position decrypts it
	 * again.
	 */
	public void crypt(final byte[] buffer) {
		if (buffer == null) {
			return;
		}
		final byte[] stream = new byte[buffer.length];
		// Advances the stream by buffer.length bytes, so a later call continues the stream rather
		// than repeating it.
		this.process(stream);
		for (int i = 0; i < buffer.length; ++i) {
			buffer[i] ^= stream[i];
		}
	}

	@Override
	public void process(final byte[] buffer) {
		if (buffer == null || buffer.length <= 0) {
			return;
		}
		int x = this.counters[0];
		int y = this.counters[1];
		int t = 0;
		for (int i = 0; i < buffer.length; ++i) {
			x = (x + 1 & 0xFF);
			y = (y + this.state[x] & 0xFF);
			final int temp = this.state[x];
			this.state[x] = this.state[y];
			this.state[y] = temp;
			t = (this.state[x] + this.state[y] & 0xFF);
			buffer[i] = (byte) (this.state[t] & 0xFF);
		}
		this.counters[0] = x;
		this.counters[1] = y;
	}
}
