package LorbeVel;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The DES block function of KeyedBlockCipher and KeyedBlockDecipher on the platform's javax.crypto
 * DES. The round-key words hold the 8-byte key (words 0 and 1) and the direction (word 2: 0 the
 * encryption schedule, 1 the reversed, decryption schedule).
 */
final class KeyExpansion {
	private static final Map<int[], Object[]> CIPHERS = new WeakHashMap<int[], Object[]>();

	private KeyExpansion() {
	}

	/** The encryption schedule of the 8 key bytes at offset. */
	static void expandKey(byte[] key, int offset, int[] roundKeys) {
		for (int i = 0; i < 2; i++) {
			int p = offset + i * 4;
			roundKeys[i] = (key[p] & 0xFF) << 24 | (key[p + 1] & 0xFF) << 16 | (key[p + 2] & 0xFF) << 8 | (key[p + 3] & 0xFF);
		}
		roundKeys[2] = 0;
	}

	/** Turns an encryption schedule into the decryption schedule. */
	static void reverse(int[] roundKeys) {
		roundKeys[2] = 1 - roundKeys[2];
	}

	/** Runs the 8-byte block through DES with the schedule, in place. */
	static void expandKey(byte[] block, int[] roundKeys) throws GeneralSecurityException {
		byte[] key = new byte[8];
		for (int i = 0; i < 2; i++) {
			key[i * 4] = (byte) (roundKeys[i] >>> 24);
			key[i * 4 + 1] = (byte) (roundKeys[i] >>> 16);
			key[i * 4 + 2] = (byte) (roundKeys[i] >>> 8);
			key[i * 4 + 3] = (byte) roundKeys[i];
		}
		boolean encrypt = roundKeys[2] == 0;
		synchronized (CIPHERS) {
			Object[] entry = CIPHERS.get(roundKeys);
			if (entry == null || !Arrays.equals((byte[]) entry[0], key) || ((Boolean) entry[1]).booleanValue() != encrypt) {
				Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
				c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
				entry = new Object[] { key, Boolean.valueOf(encrypt), c };
				CIPHERS.put(roundKeys, entry);
			}
			((Cipher) entry[2]).doFinal(block, 0, 8, block, 0);
		}
	}
}
