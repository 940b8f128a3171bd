package LorbeVel;

public class AesCipherFactory2 extends BaseTask {
	private long initialCounter = 0L;
	private int counterBits = 0;

	/**
	 * Keys are fixed at 256 bits and IVs at 512 bits, so initKey draws 32 random bytes and
	 * initIv draws 64.
	 */
	public AesCipherFactory2() {
		this.keySizeRanges = new SizeRange[] { new SizeRange(256, 256, 0) };

		this.blockSizeRanges = new SizeRange[] { new SizeRange(512, 512, 0) };

		this.ivSize = 512;
		this.blockSize = 512;
		this.keySize = 256;
		this.rounds = 1;
	}

	/**
	 * initialCounter and counterBits are read when an encryptor or decryptor is created, so set
	 * them first. Both default to 0.
	 */
	public void setInitialCounter(long ic) {
		this.initialCounter = ic;
	}

	public void setCounterBits(int cb) {
		this.counterBits = cb;
	}

	@Override
	public void setIv(byte[] iv) {
		// Cloned, so later changes to the caller's array do not reach the cipher.
		this.iv = iv.clone();
	}

	@Override
	public void initKey() throws InvalidInputException {
		setKey(CryptoFactory.randomBytes(this.keySize / 8));
	}

	@Override
	public void initIv() throws InvalidInputException {
		setIv(CryptoFactory.randomBytes(this.ivSize / 8));
	}

	@Override
	public ByteTransform newDecryptor(byte[] key, byte[] iv) throws InvalidInputException {
		return new ChecksumBlockFilter(key, iv, this.counter, this.rounds, this.initialCounter, this.counterBits);
	}

	@Override
	public ByteTransform newEncryptor(byte[] key, byte[] iv) throws InvalidInputException {
		return new KeyedCipherEngine(key, iv, this.counter, this.rounds, this.initialCounter, this.counterBits);
	}
}
