package LorbeVel;

/**
 * Block cipher modes over the single-block function of a subclass: encryptBlock transforms the
 * block buffer in place. Modes as JceCipherProvider names them (1 CBC, 2 ECB, 3 OFB, 4 CFB, 6 CTR; a
 * feedback size of 8 bits selects CFB8/OFB8), paddings 1 none, 2 PKCS7, 3 zeros, 4 ANSI X.923,
 * 5 ISO 10126, added by transform (the final call) when encrypting and removed when decrypting.
 * In stream mode the data itself is passed through the block function, any length at a time.
 * The chaining value (IV or counter) returns to its start after each final call.
 */
abstract class BlockCipherMode2 implements ByteTransform {
	/** The buffer the subclass's block function transforms in place. */
	protected byte[] block;
	/** The chaining value: IV, feedback register or counter. */
	protected byte[] iv;
	/** The initial IV (JceCipherProvider's ciphers take it from here). */
	protected byte[] key;
	protected int blockSize;
	protected int keySize;
	protected int mode;
	protected int padding;
	protected int segmentSize;

	/** Set when this transform decrypts (the default is encryption). */
	protected boolean decrypting = false;
	protected boolean encrypting = true;
	/** The data itself goes through the block function (stream ciphers). */
	protected boolean streamMode = false;
	protected boolean noPadding = false;
	protected boolean inPlace = false;
	// the same stream-cipher settings under the names ChecksumBlockFilter sets
	protected boolean flushPartialBlock = false;
	protected boolean padSingleByte = false;
	protected boolean processEmptyBlock = false;

	// set by subclasses once their key is set up
	protected boolean keySet = false;
	protected boolean keyed = false;
	protected boolean ready = false;
	protected boolean valid = false;
	protected boolean finished = false;
	protected boolean ivSet = false;
	protected boolean initialized = false;

	private final byte[] initialIv;
	private byte[] keystream;
	private int keystreamPos;
	private byte[] nextRegister;

	protected BlockCipherMode2(byte[] iv, int blockSize, int keySize, int mode, int padding, int segmentSize) {
		this.blockSize = blockSize;
		this.keySize = keySize;
		this.mode = mode;
		this.padding = padding;
		this.segmentSize = segmentSize;
		this.block = new byte[blockSize];
		this.initialIv = new byte[blockSize];
		if (iv != null) {
			System.arraycopy(iv, 0, this.initialIv, 0, Math.min(iv.length, blockSize));
		}
		this.iv = this.initialIv.clone();
		this.key = this.initialIv.clone();
		this.keystream = new byte[blockSize];
		this.keystreamPos = blockSize;
		this.nextRegister = new byte[blockSize];
	}

	/** The block function: transforms block in place. */
	protected abstract void encryptBlock() throws Exception;

	@Override
	public boolean isFinished() {
		return true;
	}

	@Override
	public int getBlockSize() {
		return this.blockSize;
	}

	@Override
	public int getOutputSize() {
		return this.blockSize;
	}

	// finished: the data itself goes through the block function, as CipherModeBase's finished flag
	private boolean isStream() {
		return this.streamMode || this.flushPartialBlock || this.finished;
	}

	private boolean isByteMode() {
		return isStream() || this.mode == 3 || this.mode == 4 || this.mode == 6;
	}

	// OFB output is never padded; CFB and CTR are padded like the block modes when a padding is set
	private boolean usesPadding() {
		return !isStream() && this.mode != 3 && !this.noPadding && this.padding >= 2 && this.padding <= 5;
	}

	@Override
	public int transformBlock(byte[] src, int srcPos, int srcLen, byte[] dest, int destPos) throws Exception {
		return transformStream(src, srcPos, srcLen, dest, destPos);
	}

	/**
	 * Transforms the whole blocks (in the byte modes all) of the input; returns the number of bytes
	 * transformed. Subclasses that run a whole cipher themselves take over here.
	 */
	public int transformStream(byte[] src, int srcPos, int srcLen, byte[] dest, int destPos) throws Exception {
		if (!isByteMode()) {
			srcLen = srcLen / this.blockSize * this.blockSize;
		}
		process(src, srcPos, srcLen, dest, destPos);
		return srcLen;
	}

	@Override
	public byte[] transform(byte[] src, int srcPos, int srcLen) throws Exception {
		try {
			if (this.decrypting) {
				if ((!isByteMode() || usesPadding()) && srcLen % this.blockSize != 0) {
					throw new InvalidPaddingException("Length must be a multiple of the block size.");
				}
				byte[] out = new byte[srcLen];
				process(src, srcPos, srcLen, out, 0);
				return usesPadding() ? unpad(out) : out;
			}
			byte[] in = usesPadding() ? pad(src, srcPos, srcLen) : copy(src, srcPos, srcLen);
			if (!isByteMode() && in.length % this.blockSize != 0) {
				throw new InvalidPaddingException("Length must be a multiple of the block size.");
			}
			byte[] out = new byte[in.length];
			process(in, 0, in.length, out, 0);
			return out;
		} finally {
			this.iv = this.initialIv.clone();
			this.keystreamPos = this.blockSize;
		}
	}

	private static byte[] copy(byte[] src, int pos, int len) {
		byte[] out = new byte[len];
		System.arraycopy(src, pos, out, 0, len);
		return out;
	}

	private byte[] pad(byte[] src, int pos, int len) {
		int pad = this.blockSize - len % this.blockSize;
		if (this.padding == 3 && pad == this.blockSize && len > 0) {
			pad = 0;
		}
		byte[] in = new byte[len + pad];
		System.arraycopy(src, pos, in, 0, len);
		if (this.padding == 5) {
			System.arraycopy(CryptoFactory.randomBytes(pad), 0, in, len, pad);
		}
		if (this.padding == 2) {
			for (int i = len; i < in.length; i++) {
				in[i] = (byte) pad;
			}
		} else if (this.padding != 3) {
			in[in.length - 1] = (byte) pad;
		}
		return in;
	}

	private byte[] unpad(byte[] out) throws InvalidPaddingException {
		int numpad = 0;
		if (this.padding == 3) {
			while (numpad < out.length && out[out.length - 1 - numpad] == 0) {
				numpad++;
			}
		} else if (out.length > 0) {
			numpad = out[out.length - 1] & 0xFF;
			if (numpad == 0 || numpad > this.blockSize || numpad > out.length) {
				throw new InvalidPaddingException("Invalid padding. This may be an indication that the key is incorrect.");
			}
		}
		return copy(out, 0, out.length - numpad);
	}

	private void process(byte[] in, int off, int len, byte[] out, int outOff) throws Exception {
		if (isStream()) {
			// the data itself goes through the block function
			byte[] data = new byte[len];
			System.arraycopy(in, off, data, 0, len);
			// the block function finds the data under block or iv, the names its subclasses use
			byte[] saved = this.block;
			byte[] register = this.iv;
			this.block = data;
			this.iv = data;
			try {
				encryptBlock();
			} finally {
				this.block = saved;
				this.iv = register;
			}
			System.arraycopy(data, 0, out, outOff, len);
			return;
		}
		if (this.mode == 3 || this.mode == 4 || this.mode == 6) {
			processBytes(in, off, len, out, outOff);
			return;
		}
		for (int done = 0; done < len; done += this.blockSize) {
			if (this.mode == 1 && !this.decrypting) {
				for (int i = 0; i < this.blockSize; i++) {
					this.block[i] = (byte) (in[off + done + i] ^ this.iv[i]);
				}
				encryptBlock();
				System.arraycopy(this.block, 0, this.iv, 0, this.blockSize);
			} else {
				System.arraycopy(in, off + done, this.block, 0, this.blockSize);
				encryptBlock();
				if (this.mode == 1) {
					for (int i = 0; i < this.blockSize; i++) {
						this.block[i] ^= this.iv[i];
					}
					System.arraycopy(in, off + done, this.iv, 0, this.blockSize);
				}
			}
			System.arraycopy(this.block, 0, out, outOff + done, this.blockSize);
		}
	}

	// OFB (3), CFB (4), CTR (6) and OFB8/CFB8: a keystream from the block function over the register.
	private void processBytes(byte[] in, int off, int len, byte[] out, int outOff) throws Exception {
		boolean eight = this.segmentSize == 8 && this.mode != 6;
		for (int i = 0; i < len; i++) {
			if (eight || this.keystreamPos == this.blockSize) {
				System.arraycopy(this.iv, 0, this.block, 0, this.blockSize);
				encryptBlock();
				System.arraycopy(this.block, 0, this.keystream, 0, this.blockSize);
				this.keystreamPos = 0;
				if (this.mode == 6) {
					increment(this.iv);
				} else if (this.mode == 3 && !eight) {
					System.arraycopy(this.block, 0, this.iv, 0, this.blockSize);
				}
			}
			byte input = in[off + i];
			byte k = this.keystream[this.keystreamPos];
			byte output = (byte) (input ^ k);
			out[outOff + i] = output;
			if (eight) {
				// shift the register by one byte: the ciphertext (CFB8) or keystream byte (OFB8)
				byte feed = this.mode == 3 ? k : (this.decrypting ? input : output);
				System.arraycopy(this.iv, 1, this.iv, 0, this.blockSize - 1);
				this.iv[this.blockSize - 1] = feed;
			} else {
				if (this.mode == 4) {
					this.nextRegister[this.keystreamPos] = this.decrypting ? input : output;
					if (this.keystreamPos == this.blockSize - 1) {
						System.arraycopy(this.nextRegister, 0, this.iv, 0, this.blockSize);
					}
				}
				this.keystreamPos++;
			}
		}
	}

	private static void increment(byte[] counter) {
		for (int i = counter.length - 1; i >= 0; i--) {
			counter[i]++;
			if (counter[i] != 0) {
				break;
			}
		}
	}
}
