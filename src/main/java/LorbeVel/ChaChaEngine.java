package LorbeVel;

public class ChaChaEngine extends BaseTask {
	protected long counter2 = 0;
	private int rounds2 = 0;
	private int blockCounterBits = 1;

	public ChaChaEngine() {
		// Keys of 128 or 256 bits; 512-bit blocks.
		this.keySizeRanges = new SizeRange[] { new SizeRange(128, 256, 128) };
		this.blockSizeRanges = new SizeRange[] { new SizeRange(512, 512, 0) };
		this.blockSize = 512;
		this.ivSize = 512;
		this.keySize = 256;
		this.rounds2 = 20;
		this.counter = 1;
	}

	public void setRounds(int roundCount) {
		// Only 8, 12 and 20 rounds are accepted; the default is 20.
		if(roundCount != 8 && roundCount != 12 && roundCount != 20) {
			throw new IllegalArgumentException("The number of rounds must be 8, 12, or 20.");
		}
		else {
			this.rounds2 = roundCount;
		}
	}

	/**
	 * The value is not checked here and is passed unchanged to the transforms.
	 */
	public void setBlockCounterBits(int bits) {
		this.blockCounterBits = bits;
	}

	@Override
	public void setIv(byte[] iv) {
		// The IV is copied, so later changes to the caller's array do not affect it.
		this.iv = iv.clone();
	}

	@Override
	public void initKey() throws InvalidInputException {
		this.setKey(CryptoFactory.randomBytes(this.keySize / 8));
	}

	@Override
	public void initIv() throws InvalidInputException {
		this.setIv(CryptoFactory.randomBytes(this.ivSize / 8));
	}

	@Override
	public ByteTransform newDecryptor(byte[] key, byte[] iv) throws InvalidInputException {
		// Both the inherited rounds/counter and this class's rounds2/counter2 are passed through.
		return new ChecksumBlockFilter(key, iv, this.rounds, this.counter, this.counter2, this.rounds2, this.blockCounterBits);
	}

	@Override
	public ByteTransform newEncryptor(byte[] key, byte[] iv) throws InvalidInputException {
		return new KeyedCipherEngine(key, iv, this.rounds, this.counter, this.counter2, this.rounds2, this.blockCounterBits);
	}
}
