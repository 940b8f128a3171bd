package LorbeVel;

import java.util.Random;

public class RandomBytesGenerator extends ConfigurableProcessor {
	// I. SETTINGS
	private int maxValue;
	private int minValue;
	private int randBytesLength;
	private int algorithm;

	// II. VARIABLE DATA
	private TextBuffer3 seedState;
	private TextBuffer4 randBuffer;
	private TextBuffer4 outputBuffer;
	private int pendingCount;
	private int initialized;

	// III. GENERATOR ENGINES
	private BigEndianBlockCoder isaacRng;
	private Keystream rc4Rng;
	private CryptoUtil rngWrapper;
	Random javaRandom;
	private SeedSource seedSource = null;
	private int outputEncoding;

	// IV. CONSTRUCTION
	public RandomBytesGenerator(Object source, Object options) {
		super(options);
		this.seedState = new TextBuffer3();
		this.randBuffer = new TextBuffer4();
		this.outputBuffer = new TextBuffer4();
		if (source instanceof SeedSource) {
			this.seedSource = (SeedSource) source;
		}
		initState();
		this.outputEncoding = 0;
	}

	// V. CONFIGURATION - Seed Algorithm, Bounds
	public void setAlgorithm(int algorithm) {
		// Switching engines clears the initialized flag so the next generateBytes reseeds from
		// seedState.
		if (this.maxValue != algorithm) {
			this.resetInitialized();
			this.maxValue = algorithm;
		}
	}

	public void setMax(int max) {
		this.minValue = max;
	}

	public void setMin(int min) {
		this.randBytesLength = min;
	}

	public void setRandBytesLength(int length) {
		this.algorithm = length;
	}

	public void addSeed(byte[] bs) {
		// New seed bytes replace the old ones and force the engine to be rebuilt on next use.
		this.resetInitialized();
		this.seedState.setBytes(bs);
	}

	// VI. GENERATION - Output Retrieval
	public byte[] getRandomBytes() {
		// Output is the last generated block, encoded with outputEncoding; it is empty until
		// generateBytes has run.
		this.outputBuffer.clear();
		this.outputBuffer.setBytes(Base64Decoder.encode(this.outputEncoding,
				this.randBuffer.toBytes(), 0, this.randBuffer.length()));
		return this.outputBuffer.toBytes();
	}

	// VII. CORE GENERATION - Engine Execution
	public void generateBytes() {
		byte[] bs;

		// The requested length lives in the field named algorithm, which setRandBytesLength
		// writes.
		if (this.algorithm < 0) {
			throw new SshException(105,
					"RandBytesLength must not be negative.");
		}
		// The engine is built lazily and rebuilt after any seed, algorithm or FIPS change clears
		// the flag.
		if (initialized == 0) {
			initAlgorithm();
			initialized = 1;
		}
		// The buffer is resized only when the requested length changes, and the engine then
		// overwrites every byte in place.
		if (this.randBuffer.length() != this.algorithm) {
			this.randBuffer.setLengthPadded(this.algorithm);
		}
		bs = this.randBuffer.toBytes();
		// The engine is picked by maxValue, which setAlgorithm writes; case 1 is set up in
		// initAlgorithm but always rejected here.
		switch (this.maxValue) {
		case 3:
			rngWrapper.nextBytes(bs, 0, bs.length);
			this.randBuffer.setBytes(bs);
			break;
		case 1:
			throw new SshException(101, "Unsupported algorithm.");
		case 4:
			if (ConfigurableProcessor.fipsMode) {
				throw new SshException(
						"RC4Random is not supported in FIPS compliant mode.");
			}
			rc4Rng.nextBytes(bs);
			this.randBuffer.setBytes(bs);
			break;
		case 0:
			if (ConfigurableProcessor.fipsMode) {
				throw new SshException(
						"ISAAC is not supported in FIPS compliant mode.");
			}
			isaacRng.fillBytes(bs);
			this.randBuffer.setBytes(bs);
			break;
		case 2:
			javaRandom.nextBytes(bs);
			this.randBuffer.setBytes(bs);
			break;
		default:
			throw new SshException(101, "Unsupported algorithm.");
		}
	}

	// VIII. CONFIGURATION INTERFACE - Property Access
	@Override
	protected String configure(ParameterToken param) throws SshException {
		if (param.nameEquals("RC4SArray")) {
			if (param.isValueless()) {
				TextBuffer3 buffer = new TextBuffer3();
				this.fillRc4Output(buffer);
				return "" + buffer.getText();
			}
		} else if (param.nameEquals("OutputEncoding")) {
			if (param.isValueless()) {
				return "" + outputEncoding;
			}
			outputEncoding = param.asInt();
		} else if (param.nameEquals("UseFIPSCompliantAPI")) {
			if (param.isValueless()) {
				return super.configure(param);
			}
			// Only a real change of FIPS mode forces a rebuild, so the next call checks the engine
			// against the new mode.
			if (ConfigurableProcessor.fipsMode != param.asBoolean()) {
				super.configure(param);
				this.initialized = 0;
			}
		} else {
			// ClearMyCryptoRND acts only when set true; any other name or a false value goes to
			// the base class.
			if (!param.nameEquals("ClearMyCryptoRND") || !param.asBoolean()) {
				return super.configure(param);
			}
			CryptoUtil.clearRandom();
		}
		return "";
	}

	// IX. STATE MANAGEMENT - Initialization & Seeding
	protected void initState() throws SshException {
		// Defaults are maxValue 100, randBytesLength 0 and a length of 16, so min is below max
		// from the start.
		this.resetInitialized();
		this.minValue = 100;
		this.randBytesLength = 0;
		this.seedState.clear();
		this.algorithm = 16;
		this.pendingCount = 0;
		this.randBuffer.clear();
	}

	private void ensureSeeded() {
		// With no seed supplied, 256 bytes are filled by Base64Decoder.fillRandom.
		if (this.seedState.length() <= 0) {
			Base64Decoder.fillRandom(this.seedState, 256);
		}
	}

	private void initAlgorithm() {
		int length;

		// Bounds are checked only when an engine is built, so setMax and setMin take any value
		// until generateBytes runs.
		if (this.randBytesLength >= this.minValue) {
			throw new SshException(105, "Min must be less than max.");
		}
		this.ensureSeeded();
		if (ConfigurableProcessor.fipsMode && this.maxValue != 3) {
			throw new SshException(
					"FIPS does not support this algorithm.");
		}
		if (this.maxValue == 0) {
			if (this.isaacRng == null) {
				this.isaacRng = new BigEndianBlockCoder();
			}
			this.isaacRng.seedFromBytes(this.seedState.toBytes());
		} else if (this.maxValue == 2) {
			// A non-zero intValue of the seed becomes the Random seed; otherwise the seed bytes
			// are folded into a long.
			this.javaRandom = new Random(
					this.seedState.intValue() != 0 ? (long) this.seedState
							.intValue()
							: StringUtil.toLong(this.seedState
									.toBytes(), 0, this.seedState.length()));
		} else if (this.maxValue == 3 || this.maxValue == 1) {
			this.rngWrapper = new CryptoUtil();
			this.rngWrapper.init("rng", this.seedState.toBytes());
		} else if (this.maxValue == 4) {
			this.rc4Rng = new Keystream();
			this.rc4Rng.init(this.seedState.toBytes());
		}
	}

	private void resetInitialized() {
		this.initialized = 0;
	}

	private void fillRc4Output(TextBuffer3 buffer) {
		int[] is;

		if (ConfigurableProcessor.fipsMode) {
			throw new SshException(
					"RC4Random is not supported in FIPS compliant mode.");
		}
		if (this.maxValue == 4) {
			byte[] bs = null;
			Keystream rc = new Keystream();
			// Before the first generateBytes the state is shown from a throwaway key schedule, so
			// the live generator is not advanced.
			if (this.initialized == 0) {
				rc.setKey(this.seedState.toBytes());
				is = rc.getState();
			} else {
				is = this.rc4Rng.getState();
			}
			if (is != null) {
				bs = new byte[256];
				// The low byte of each of the 256 state entries is kept.
				for (int i = 0; i < 256; ++i) {
					bs[i] = (byte) (is[i] & 0xFF);
				}
				Base64Decoder.writeTo(bs, 256, buffer);
			}
		}
	}

}
