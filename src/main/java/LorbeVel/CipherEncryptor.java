package LorbeVel;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish encryptor of BlockCipherSpec on the platform's javax.crypto cipher. Modes as
 * JceCipherProvider names them (1 CBC, 2 ECB, 3 OFB, 4 CFB, 5 CTS, 6 CTR; a feedback size of 8 bits
 * selects OFB8/CFB8), paddings 1 none, 2 PKCS7, 3 zeros, 4 ANSI X.923, 5 ISO 10126, added by
 * transform (the final block) and removed again by CipherDecryptor.
 */
class CipherEncryptor implements ByteTransform {
	private static final int BLOCK = 8;

	protected final Cipher cipher;
	protected final int mode;
	protected final int padding;
	protected final boolean encrypting;

	public CipherEncryptor(byte[] key, byte[] iv, int mode, int padding, int feedbackSize) throws InvalidInputException {
		this(key, iv, mode, padding, feedbackSize, true);
	}

	protected CipherEncryptor(byte[] key, byte[] iv, int mode, int padding, int feedbackSize, boolean encrypting)
			throws InvalidInputException {
		this.mode = mode;
		this.padding = padding;
		this.encrypting = encrypting;
		String jceMode;
		switch (mode) {
		case 2:
			jceMode = "ECB";
			break;
		case 3:
			jceMode = feedbackSize == 8 ? "OFB8" : "OFB";
			break;
		case 4:
			jceMode = feedbackSize == 8 ? "CFB8" : "CFB";
			break;
		case 5:
			jceMode = "CTS";
			break;
		case 6:
			jceMode = "CTR";
			break;
		default:
			jceMode = "CBC";
			break;
		}
		try {
			this.cipher = Cipher.getInstance("Blowfish/" + jceMode + "/NoPadding");
			SecretKeySpec keySpec = new SecretKeySpec(key, "Blowfish");
			int op = encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			if (mode == 2) {
				this.cipher.init(op, keySpec);
			} else {
				byte[] ivBlock = new byte[BLOCK];
				if (iv != null) {
					System.arraycopy(iv, 0, ivBlock, 0, Math.min(iv.length, BLOCK));
				}
				this.cipher.init(op, keySpec, new IvParameterSpec(ivBlock));
			}
		} catch (GeneralSecurityException e) {
			throw new InvalidInputException(e.getMessage());
		}
	}

	/** Stream modes (OFB, CFB, CTR) take any length; the others whole blocks. */
	protected boolean isStreamMode() {
		return this.mode == 3 || this.mode == 4 || this.mode == 6;
	}

	@Override
	public boolean isFinished() {
		// The JCE cipher returns to its initial state after each final block.
		return true;
	}

	@Override
	public int getBlockSize() {
		return BLOCK;
	}

	@Override
	public int getOutputSize() {
		return BLOCK;
	}

	@Override
	public int transformBlock(byte[] src, int srcPos, int srcLen, byte[] dest, int destPos) throws Exception {
		if (!isStreamMode()) {
			srcLen = srcLen / BLOCK * BLOCK;
		}
		return this.cipher.update(src, srcPos, srcLen, dest, destPos);
	}

	@Override
	public byte[] transform(byte[] src, int srcPos, int srcLen) throws Exception {
		if (this.mode == 3 || this.padding < 2 || this.padding > 5) {
			return this.cipher.doFinal(src, srcPos, srcLen);
		}
		int pad = BLOCK - srcLen % BLOCK;
		// Zero padding adds nothing to input that already fills its last block.
		if (this.padding == 3 && pad == BLOCK && srcLen > 0) {
			pad = 0;
		}
		byte[] in = new byte[srcLen + pad];
		System.arraycopy(src, srcPos, in, 0, srcLen);
		if (this.padding == 5) {
			byte[] random = CryptoFactory.randomBytes(pad);
			System.arraycopy(random, 0, in, srcLen, pad);
		}
		if (this.padding == 2) {
			for (int i = srcLen; i < in.length; i++) {
				in[i] = (byte) pad;
			}
		} else if (this.padding != 3) {
			in[in.length - 1] = (byte) pad;
		}
		return this.cipher.doFinal(in, 0, in.length);
	}
}
