package LorbeVel;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

 /**
  * Streams input through AES-256 with a key taken from salt and the IV filled by deriveIv. Each
  * instance builds its own IV when it is constructed.
  */
 class AesStreamCipher extends CoderBase {
	private int blockSize = 16;
	private byte[] salt;
	private boolean encrypt;
	private int workFactor = 19;
	private byte[] iv = new byte[16];
	private int ivSize = 8;
	private int keyLength = 0;
	private byte[] key = ConfigurableProcessor.DEFAULT_BYTES;

	public AesStreamCipher(boolean encrypt) {
		super(116459265L);

		this.encrypt = encrypt;


		try {
			// Runs in the constructor, so a header read later by setHeader can overwrite the
			// random IV bytes.
			this.deriveIv();
		} catch (InvalidInputException ex) {
			throw new SshException(ex);
		}
	}

	@Override
	public void initialize() throws SshException {
		ByteSource source = this.getInput(0);
		StreamTarget dest = this.getOutput(0);

		try {
			CipherParameters cipherParams = CryptoFactory.createCipher("AES256");
			CryptoFactory.setCipherMode(cipherParams, 1);
			CryptoFactory.setIv(cipherParams, this.iv);
			CryptoFactory.setKey(cipherParams, this.salt);
			CryptoFactory.setPaddingMode(cipherParams, 3);

			ByteTransform transformer = null;
			if (this.encrypt)
				transformer = cipherParams.createEncryptor();
			else
				transformer = cipherParams.createDecryptor();

			byte[] srcBytes = new byte[this.blockSize];
			byte[] tempBytes = new byte[this.blockSize];
			// Whole 16-byte blocks go through transformBlock. Only a short final read reaches the
			// transform call after the loop.
			int srcRead = source.read(srcBytes, 0, this.blockSize);

			while (srcRead == this.blockSize) {
				int bytes = 0;

				try {
					bytes = transformer.transformBlock(srcBytes, 0, srcRead, tempBytes, 0);
				} catch (Exception ex) {
					throw new SshException(ex);
				}

				// Writes only the byte count transformBlock returned, which may be fewer than
				// blockSize.
				dest.write(tempBytes, 0, bytes);
				srcRead = source.read(srcBytes, 0, this.blockSize);
			}

			if (srcRead > 0) {
				try {
					tempBytes = transformer.transform(srcBytes, 0, srcRead);
				} catch (Exception ex) {
					throw new SshException(ex);
				}

				dest.write(tempBytes, 0, tempBytes.length);
			}
		} catch (InvalidInputException ex) {
			throw new SshException(ex);
		}

	}

	@Override
	public boolean isFilter() {
		return true;
	}

	@Override
	public void setHeader(byte[] header) {
		// Key and IV are zeroed first so bytes from an earlier, longer header do not survive.
		this.keyLength = this.workFactor = 0;
		int i;

		for (i = 0; i < this.key.length; this.key[i++] = 0)
			;

		for (i = 0; i < this.iv.length; this.iv[i++] = 0)
			;

		// first byte: work factor in the low 6 bits, the top two bits add to
		// the key and IV lengths; the next byte holds the rest of both lengths
		i = 0;
		int ptr = i;
		byte tempByte = header[ptr];
		this.workFactor = tempByte & 63;
		// If both top bits are clear, only the work factor is read and the key length stays 0.
		if ((tempByte & 192) == 0)
			return;

		// Example: first byte 0xC5 gives work factor 5 and one added to each length. A second byte
		// 0x37 then gives keyLength 4 and ivSize 8, and the header is read as 2 + 4 + 8 = 14
		// bytes.
		this.keyLength = tempByte >> 7 & 1;
		this.ivSize = tempByte >> 6 & 1;
		++ptr;
		tempByte = header[ptr];
		this.keyLength += tempByte >> 4;
		this.ivSize += tempByte & 15;
		++ptr;

		// Key bytes come straight after the two length bytes, and the IV bytes follow them.
		for (i = 0; i < this.keyLength; ++ptr) {
			this.key[i] = header[ptr];
			++i;
		}

		for (i = 0; i < this.ivSize; ++ptr) {
			this.iv[i] = header[ptr];
			++i;
		}

	}

	/**
	 * Fills the first ivSize bytes of the initialization vector from a SHA-1 hash.
	 */
	private void deriveIv() throws InvalidInputException {
		BlockTransform hasher = CryptoFactory.createHash("sha-1");

		// 32 random bytes are hashed, and the first ivSize digest bytes (8 by default) become the
		// IV. The remaining IV bytes stay zero.
		byte[] seed = new byte[32];
		new SecureRandom().nextBytes(seed);
		hasher.transformBlock(seed, 0, seed.length, seed, 0);

		hasher.transformFinalBlock(ConfigurableProcessor.DEFAULT_BYTES, 0, 0);
		byte[] temp = CryptoFactory.getHash(hasher);

		for (int i = 0; i < this.ivSize; i++) {
			this.iv[i] = temp[i];
		}
	}

	/**
	 * @return the salt
	 */
	public byte[] getSalt() {
		return this.salt;
	}

	/**
	 * @param salt
	 *            the salt to set
	 */
	public void setSalt(byte[] salt) {
		this.salt = salt;
	}

	public void deriveKey() throws InvalidInputException {
		BlockTransform hasher = CryptoFactory.createHash("sha256");

		byte[] passwordBytes = null;

		try {
			// The password is hashed as UTF-16LE, so two bytes per character.
			passwordBytes = this.name.getBytes("UTF-16LE");
		} catch (UnsupportedEncodingException ex) {
			throw new SshException(ex);
		}

		byte[] hashResult = null;

		// Used only as the output buffer for transformBlock, at least 8 bytes to fit a counter
		// block. The final digest replaces it.
		if (passwordBytes.length > 8) {
			hashResult = new byte[passwordBytes.length];
		} else {
			hashResult = new byte[8];
		}

		// hash the password and a little-endian 8 byte counter 2^workFactor times
		long loopCount = 1 << this.workFactor;
		byte[] counter = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };

		for (long i = 0; i < loopCount; i++) {
			hasher.transformBlock(passwordBytes, 0, passwordBytes.length, hashResult, 0);
			hasher.transformBlock(counter, 0, 8, hashResult, 0);

			// Carry through the bytes, low byte first. Example: after 255 rounds the counter is FF
			// 00..., and the next round makes it 00 01....
			for (int j = 0; j < 8; j++) {
				++counter[j];

				if ((counter[j] & 255) != 0) {
					break;
				}
			}

		}

		hasher.transformFinalBlock(ConfigurableProcessor.DEFAULT_BYTES, 0, 0);
		hashResult = CryptoFactory.getHash(hasher);
		// The 32-byte digest is stored as salt, which initialize passes to the cipher as the key.
		this.salt = hashResult;
	}

}
