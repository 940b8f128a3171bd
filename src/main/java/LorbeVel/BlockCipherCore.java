package LorbeVel;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES block function of TableDrivenBlockCipher on the platform's javax.crypto AES: expandKey
 * keeps the key in the key-schedule words (big-endian) and returns the round count (10, 12 or 14),
 * encryptBlock and decryptBlock transform one 16-byte block in place with the key held there.
 */
final class BlockCipherCore {
	private static final Map<int[], Object[]> CIPHERS = new WeakHashMap<int[], Object[]>();

	private BlockCipherCore() {
	}

	/** Fills both schedules from the 16, 24 or 32 key bytes at offset; returns the rounds. */
	static int expandKey(byte[] key, int offset, int length, int[] encryptSchedule, int[] decryptSchedule) {
		if (length != 16 && length != 24 && length != 32) {
			throw new SshException(103, "Invalid AES key length: " + length + " bytes.");
		}
		for (int i = 0; i < length / 4; i++) {
			int p = offset + i * 4;
			int word = (key[p] & 0xFF) << 24 | (key[p + 1] & 0xFF) << 16 | (key[p + 2] & 0xFF) << 8 | (key[p + 3] & 0xFF);
			encryptSchedule[i] = word;
			decryptSchedule[i] = word;
		}
		return length / 4 + 6;
	}

	static void encryptBlock(byte[] block, int[] schedule, int rounds) throws GeneralSecurityException {
		synchronized (CIPHERS) {
			cipher(schedule, rounds, true).doFinal(block, 0, 16, block, 0);
		}
	}

	static void decryptBlock(byte[] block, int[] schedule, int rounds) throws GeneralSecurityException {
		synchronized (CIPHERS) {
			cipher(schedule, rounds, false).doFinal(block, 0, 16, block, 0);
		}
	}

	private static Cipher cipher(int[] schedule, int rounds, boolean encrypt) throws GeneralSecurityException {
		byte[] key = new byte[(rounds - 6) * 4];
		for (int i = 0; i < key.length / 4; i++) {
			key[i * 4] = (byte) (schedule[i] >>> 24);
			key[i * 4 + 1] = (byte) (schedule[i] >>> 16);
			key[i * 4 + 2] = (byte) (schedule[i] >>> 8);
			key[i * 4 + 3] = (byte) schedule[i];
		}
		synchronized (CIPHERS) {
			Object[] entry = CIPHERS.get(schedule);
			if (entry == null || !Arrays.equals((byte[]) entry[0], key)) {
				entry = new Object[3];
				entry[0] = key;
				CIPHERS.put(schedule, entry);
			}
			int slot = encrypt ? 1 : 2;
			if (entry[slot] == null) {
				Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
				c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
				entry[slot] = c;
			}
			return (Cipher) entry[slot];
		}
	}
}
