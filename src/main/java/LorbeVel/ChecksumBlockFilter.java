package LorbeVel;

class ChecksumBlockFilter extends BlockCipherMode2 {
	private ChaCha20 cipher = new ChaCha20();

	ChecksumBlockFilter(byte[] key, byte[] nonce, int ofs, int len, long counter, int direction) {
		// ChaCha20 works on 64-byte blocks, so block sizes are set to 64.
		super(nonce, 64, 64, ofs, len, 64);
		cipher.init(key, nonce, counter, direction);
		// These flags let the last partial block, a single byte and an empty input still go
		// through the cipher.
		flushPartialBlock = true;
		padSingleByte = true;
		processEmptyBlock = true;
	}

	/** As above, with 8, 12 or 20 ChaCha rounds per block. */
	ChecksumBlockFilter(byte[] key, byte[] nonce, int ofs, int len, long counter, int rounds, int direction) {
		this(key, nonce, ofs, len, counter, direction);
		cipher.init(key, nonce, counter, rounds, direction);
	}

	@Override
	protected void encryptBlock() throws Exception {
		cipher.process(block);
	}
}
