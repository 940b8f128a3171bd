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

	// Rijndael (block size 16 to 32 bytes) and CAST-128 (8-byte block) on Bouncy Castle's engines,
	// kept per schedule array: the schedule an engine was keyed into decides its direction.
	private static final Map<int[], org.bouncycastle.crypto.BlockCipher> ENGINES =
		new WeakHashMap<int[], org.bouncycastle.crypto.BlockCipher>();

	/** Keys Rijndael with blockSize-byte blocks into both schedules; returns the rounds. */
	static int expandKey(byte[] key, int blockSize, int[] encryptSchedule, int[] decryptSchedule) {
		expandKey(key, 0, key.length, encryptSchedule, decryptSchedule);
		org.bouncycastle.crypto.engines.RijndaelEngine enc = new org.bouncycastle.crypto.engines.RijndaelEngine(blockSize * 8);
		org.bouncycastle.crypto.engines.RijndaelEngine dec = new org.bouncycastle.crypto.engines.RijndaelEngine(blockSize * 8);
		enc.init(true, new org.bouncycastle.crypto.params.KeyParameter(key));
		dec.init(false, new org.bouncycastle.crypto.params.KeyParameter(key));
		synchronized (ENGINES) {
			ENGINES.put(encryptSchedule, enc);
			ENGINES.put(decryptSchedule, dec);
		}
		return Math.max(key.length, blockSize) / 4 + 6;
	}

	/** Runs the engine keyed into schedule over the block at the start of block. */
	static void processBlock(byte[] block, int[] schedule, int rounds, int blockSize) {
		synchronized (ENGINES) {
			ENGINES.get(schedule).processBlock(block, 0, block, 0);
		}
	}

	static void encrypt(byte[] block, int[] schedule, int rounds, int blockSize) {
		processBlock(block, schedule, rounds, blockSize);
	}

	static void decrypt(byte[] block, int[] schedule, int rounds, int blockSize) {
		processBlock(block, schedule, rounds, blockSize);
	}

	/**
	 * Keys CAST-128 (5 to 16 key bytes): the key bytes go zero-padded into keyBytes; returns the
	 * rounds, 12 for keys of up to 80 bits, else 16.
	 */
	static int scheduleKey(byte[] key, int[] schedule, byte[] keyBytes) {
		if (key.length < 5 || key.length > 16) {
			throw new SshException(103, "Invalid CAST-128 key length: " + key.length + " bytes.");
		}
		java.util.Arrays.fill(keyBytes, (byte) 0);
		System.arraycopy(key, 0, keyBytes, 0, key.length);
		schedule[0] = key.length;
		return key.length <= 10 ? 12 : 16;
	}

	static int setupKey(byte[] key, int[] schedule, byte[] keyBytes) {
		return scheduleKey(key, schedule, keyBytes);
	}

	/** One CAST-128 block (8 bytes) in place, decrypting or encrypting. */
	static void processBlock(byte[] block, int[] schedule, byte[] keyBytes, int rounds, boolean decrypt) {
		org.bouncycastle.crypto.engines.CAST5Engine engine = new org.bouncycastle.crypto.engines.CAST5Engine();
		// a key of up to 10 bytes, zero-padded, runs the 12 rounds of the short keys
		byte[] key = Arrays.copyOf(keyBytes, rounds == 12 ? 10 : 16);
		engine.init(!decrypt, new org.bouncycastle.crypto.params.KeyParameter(key));
		engine.processBlock(block, 0, block, 0);
	}

	static void forwardBlock(byte[] block, int[] schedule, byte[] keyBytes, int rounds) {
		processBlock(block, schedule, keyBytes, rounds, false);
	}

	static void inverseBlock(byte[] block, int[] schedule, byte[] keyBytes, int rounds) {
		processBlock(block, schedule, keyBytes, rounds, true);
	}
}
