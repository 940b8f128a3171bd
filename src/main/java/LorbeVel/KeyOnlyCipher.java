package LorbeVel;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key-only transform of AesSettings (mode 7): AES key wrap (RFC 3394) on the platform's
 * javax.crypto, which takes no IV. The data is wrapped or unwrapped as a whole by the final call.
 */
class KeyOnlyCipher implements ByteTransform {
	private final Cipher cipher;

	KeyOnlyCipher(byte[] key, boolean encrypt) throws InvalidPaddingException {
		try {
			this.cipher = Cipher.getInstance("AES/KW/NoPadding");
			this.cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		} catch (GeneralSecurityException e) {
			throw new InvalidPaddingException(e.getMessage());
		}
	}

	@Override
	public boolean isFinished() {
		return true;
	}

	@Override
	public int getBlockSize() {
		return 8;
	}

	@Override
	public int getOutputSize() {
		return 8;
	}

	@Override
	public int transformBlock(byte[] src, int srcPos, int srcLen, byte[] dest, int destPos) throws Exception {
		return this.cipher.update(src, srcPos, srcLen, dest, destPos);
	}

	@Override
	public byte[] transform(byte[] src, int srcPos, int srcLen) throws Exception {
		return this.cipher.doFinal(src, srcPos, srcLen);
	}
}
