package LorbeVel;

/**
 * Represents a CCM Block Cipher algorithm.
 */
public class CcmBlockCipher extends CcmCipherBase {
	/**
	 * Creates an instance of the AES-CCM block cipher object.
	 * 
	 * @throws InvalidInputException 
	 */
	public CcmBlockCipher() throws InvalidInputException {}

	/**
	 * Processes cryptographic operations for CCM mode.
	 * 
	 * @param   param
	 *               A CcmParams object that stores all of the partameters required for CCM mode.
	 */
	static void processCcm(CcmParams param, byte[] data, int offset, int length, boolean Encrypt) throws InvalidInputException {
		// Verify all inputs
		if (param.nonce == null || param.nonce.length < 7 || param.nonce.length > 13)
			throw new InvalidInputException ("Invalid nonce.");

		// The tag buffer must be exactly macLength bytes, because encryption writes the tag into
		// it and decryption reads it from it.
		if (param.mac == null || param.mac.length != param.macLength)
			throw new InvalidInputException ("Invalid parameter: tag.");

		// Determine the length of the length parameter n (in bytes) where 2 <= n <= 8
		int n = 15 - param.nonce.length;
		// n is 15 minus the nonce length, so a 7 to 13 byte nonce gives n from 8 down to 2. Only
		// when n is below 4 can the data length go past what n bytes can encode. For example, n =
		// 2 limits the data to under 65536 bytes.
		if (n < 4 && length >= (1 << (8 * n)))
			throw new InvalidInputException ("The data is too large.");

		// Create Initial Counter block
		byte[] initialCounter = new byte[16];
		// Flags byte of the counter block: L' = n - 1. The nonce follows, and the remaining bytes
		// hold the counter.
		initialCounter[0] = (byte) ((n - 1) & 0x07);
		System.arraycopy (param.nonce, 0, initialCounter, 1, param.nonce.length);

		// Initialize the counter-mode block cipher.
		AesSettings blockCipher = new AesSettings ();
		blockCipher.setKey(param.key);
		blockCipher.setIv(initialCounter);
		blockCipher.setRounds(6);
		// Counter 0 is reserved for encrypting the MAC. Starting at 1 keeps it apart from the data
		// keystream.
		blockCipher.setCounter(1);

		// Setup CBC-MAC mode
		CbcBlockMode cbcMode = new CbcBlockMode (new AesSettings(), new byte[16], param.key, 64, 3);
		cbcMode.reset ();

		byte[] data2;		
		int offset2 = offset;
		// getBlockSize is in bits, so dLength is the block size in bytes, for example 16 for a
		// 128-bit block.
		int dLength = blockCipher.getBlockSize() / 8;

		if (Encrypt) {
			ByteTransform enc = blockCipher.createEncryptor ();

			// Get the MAC tag
			byte[] x = computeCcmMac (param, cbcMode, data, offset, length);

			// Encrypt the MAC
			try {
				enc.transformBlock (x, 0, x.length, x, 0);
			} catch (Exception ex) {
				throw new InvalidInputException (ex.toString ());
			}

			// Take only the number of bytes specified as MAC length
			System.arraycopy (x, 0, param.mac, 0, param.macLength);

			// Full blocks are encrypted in place. The last partial or full block is left for
			// transform, which handles the tail.
			while (offset2 < offset + length - dLength) {
				// Encrypt the data block by block
				try {
					enc.transformBlock (data, offset2, x.length, data, offset2);
					offset2 += dLength;
				} catch (Exception ex) {
					throw new InvalidInputException (ex.toString ());
				}
			}

			// Handle remaining block
			if (length + offset - offset2 > 0) {
				data2 = new byte[dLength];
				System.arraycopy (data, offset2, data2, 0, length + offset - offset2);
			} else
				data2 = new byte[0];

			try {
				data2 = enc.transform (data2, 0, data2.length);
			} catch (Exception ex) {
				throw new InvalidInputException (ex.toString ());
			}
			// Only the real tail bytes are copied back. The zero padding past the data length is
			// dropped.
			System.arraycopy (data2, 0, data, offset2, length + offset - offset2);

		} else {
			ByteTransform dec = blockCipher.createDecryptor ();

			// Create MAC buffer and copy the received MAC into it
			byte[] mac = new byte[dLength];

			try {	
				System.arraycopy (param.mac, 0, mac, 0, param.macLength);

				// Decrypt the MAC tag
				dec.transformBlock(mac, 0, mac.length, mac, 0);

				// Decrypt the data
				int encryptedLength = offset2 + dec.transformBlock (data, offset, length, data, offset);
				// The bytes left after transformBlock are the partial tail, which is padded to a
				// full block for transform.
				int nLength = length - encryptedLength + offset;

				data2 = new byte[dLength];
				System.arraycopy(data, encryptedLength, data2, 0, nLength);
				data2 = dec.transform(data2, 0, dLength);
				System.arraycopy(data2, 0, data, encryptedLength, nLength);

			} catch (Exception ex) {
				throw new InvalidInputException (ex.toString ());
			}

			// Compute the MAC of the decrypted data
			byte[] decryptedMac = computeCcmMac (param, cbcMode, data, offset, length);

			// Compare the decrypted MAC with the computed MAC
			boolean macEqual = true;
			// Every byte is compared, even after a mismatch is found.
			for (int i = 0; i < param.macLength; i++)
				if (decryptedMac[i] != mac[i])
					macEqual = false;

			// Throw an exception if the encrypted MAC does not match the computed MAC
			if (!macEqual)
				throw new InvalidInputException ("Failed to decrypt. Invalid Mac.");
		}
	}

	static byte [] computeCcmMac (CcmParams param, CbcBlockMode cbcMode, byte[] data, int offset, int length) throws InvalidInputException {
		byte[] buffer0 = new byte[16];
		boolean associatedDataPresent = ((param.associatedData == null || param.associatedData.length <= 0) ? false : true);

		// calculate MAC

		// set the flags byte
		if (associatedDataPresent)
			buffer0[0] |= (byte) 0x40;						// Additional Data present bit

		// Flags byte of B0: bit 6 is set when associated data is present, bits 3–5 hold (M-2)/2
		// and bits 0–2 hold L-1. For example, a 16-byte tag gives M' = 7.
		buffer0[0] |= (byte) ((((param.macLength - 2) / 2) & 0x07) << 3);	// M' value
		buffer0[0] |= (byte) ((15 - param.nonce.length - 1) & 0x07);	// L' value

		System.arraycopy (param.nonce, 0, buffer0, 1, param.nonce.length);	// nonce

		int m = length;

		// Shift length data and store.
		int i = 1;
		// The message length is written big-endian into the last bytes of B0, the L field after
		// the nonce.
		while (m > 0) {
			buffer0[buffer0.length - i] = (byte) (m & 0xFF);
			m = m >>> 8;
			i ++;
		}

		cbcMode.update (buffer0, 0, buffer0.length);

		if (associatedDataPresent) {
			int nLength;

			// Associated data shorter than 0xFF00 bytes takes a 2-byte length prefix. Longer data
			// takes the 0xFF 0xFE marker and a 4-byte length.
			if (param.associatedData.length < 0xFF00) {
				cbcMode.processByte ((byte) (param.associatedData.length >> 8));
				cbcMode.processByte ((byte) (param.associatedData.length));
				nLength = 2;
			} else {
				cbcMode.processByte ((byte) 0xff);
				cbcMode.processByte ((byte) 0xfe);
				cbcMode.processByte ((byte) (param.associatedData.length >> 24));
				cbcMode.processByte ((byte) (param.associatedData.length >> 16));
				cbcMode.processByte ((byte) (param.associatedData.length >> 8));
				cbcMode.processByte ((byte) (param.associatedData.length));
				nLength = 6;
			}
			cbcMode.update (param.associatedData, 0, param.associatedData.length);

			// Padding occurs on 16-byte boundaries
			nLength = (nLength + param.associatedData.length) % 16;

			// The length prefix plus the associated data is zero-padded to a 16-byte boundary. For
			// example, 2 + 20 = 22 bytes gets 10 zero bytes.
			if (nLength != 0) {
				for (i = nLength; i != 16; i ++)
				cbcMode.processByte ((byte) 0);
			}
		}

		// Process data
		cbcMode.update (data, offset, length);

		return (cbcMode.finishBlock ());
	}
}
