package LorbeVel;

import java.security.MessageDigest;

/**
 * HMAC (RFC 2104) computed over a plain {@link MessageDigest} with a 64-byte
 * block size.
 */
class Hmac {

	/**
	 * key must already be 64 bytes long, as normalizeKey gives it, or the pad loops throw
	 * ArrayIndexOutOfBoundsException.
	 */
	static byte[] computeHmac(MessageDigest md, byte[] key, byte[] message) {
		byte[] ipad = new byte[64];
		for (int i = 0; i < 64; i++) {
			ipad[i] = (byte) (key[i] ^ 0x36);
		}
		byte[] opad = new byte[64];
		for (int i = 0; i < 64; i++) {
			opad[i] = (byte) (key[i] ^ 0x5c);
		}
		// Inner hash is H((K xor ipad) || message); the outer hash then covers opad followed by
		// that result.
		byte[] inner = new byte[64 + message.length];
		System.arraycopy(ipad, 0, inner, 0, 64);
		System.arraycopy(message, 0, inner, 64, message.length);
		byte[] innerHash = md.digest(inner);
		byte[] outer = new byte[64 + innerHash.length];
		System.arraycopy(opad, 0, outer, 0, 64);
		System.arraycopy(innerHash, 0, outer, 64, innerHash.length);
		return md.digest(outer);
	}

	/**
	 * Per RFC 2104: keys longer than the block size are hashed to shorten
	 * them; otherwise the key is zero-padded out to the block size.
	 */
	static byte[] normalizeKey(MessageDigest md, byte[] key) {
		if (key.length > 64) {
			// A longer key is replaced by its digest, so it fits inside the 64-byte block.
			key = md.digest(key);
		}
		byte[] padded = new byte[64];
		System.arraycopy(key, 0, padded, 0, Math.min(64, key.length));
		return padded;
	}
}
