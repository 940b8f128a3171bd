package LorbeVel;

/**
 * Blowfish decryptor of BlockCipherSpec: the counterpart of CipherEncryptor, removing the padding
 * from the final block.
 */
class CipherDecryptor extends CipherEncryptor {

	public CipherDecryptor(byte[] key, byte[] iv, int mode, int padding, int feedbackSize) throws InvalidInputException {
		super(key, iv, mode, padding, feedbackSize, false);
	}

	@Override
	public byte[] transform(byte[] src, int srcPos, int srcLen) throws Exception {
		byte[] out = this.cipher.doFinal(src, srcPos, srcLen);
		if (this.mode == 3 || this.padding < 2 || this.padding > 5) {
			return out;
		}
		int numpad = 0;
		if (this.padding == 3) {
			while (numpad < out.length && out[out.length - 1 - numpad] == 0) {
				numpad++;
			}
		} else if (out.length > 0) {
			numpad = out[out.length - 1] & 0xFF;
			if (numpad == 0 || numpad > getBlockSize() || numpad > out.length) {
				throw new InvalidPaddingException("Invalid padding. This may be an indication that the key is incorrect.");
			}
		}
		byte[] result = new byte[out.length - numpad];
		System.arraycopy(out, 0, result, 0, result.length);
		return result;
	}
}
