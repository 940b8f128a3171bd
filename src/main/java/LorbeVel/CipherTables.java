package LorbeVel;

import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Blowfish block function of CipherBlockMode on the platform's javax.crypto Blowfish: initialize
 * keys the cipher for the schedule array given (the array stands for the key's P-array and
 * S-boxes), transformForward and transformReverse encrypt and decrypt one 8-byte block in place.
 */
final class CipherTables {
	private static final Map<int[], Cipher[]> CIPHERS = new WeakHashMap<int[], Cipher[]>();

	private CipherTables() {
	}

	static void initialize(byte[] key, int[] schedule, int[] s0, int[] s1, int[] s2, int[] s3) {
		try {
			SecretKeySpec spec = new SecretKeySpec(key, "Blowfish");
			Cipher enc = Cipher.getInstance("Blowfish/ECB/NoPadding");
			enc.init(Cipher.ENCRYPT_MODE, spec);
			Cipher dec = Cipher.getInstance("Blowfish/ECB/NoPadding");
			dec.init(Cipher.DECRYPT_MODE, spec);
			synchronized (CIPHERS) {
				CIPHERS.put(schedule, new Cipher[] { enc, dec });
			}
		} catch (GeneralSecurityException e) {
			throw new SshException(e, 103, "Invalid Blowfish key: " + e.getMessage());
		}
	}

	static void transformForward(byte[] block, int[] schedule, int[] s0, int[] s1, int[] s2, int[] s3) throws GeneralSecurityException {
		synchronized (CIPHERS) {
			CIPHERS.get(schedule)[0].doFinal(block, 0, 8, block, 0);
		}
	}

	static void transformReverse(byte[] block, int[] schedule, int[] s0, int[] s1, int[] s2, int[] s3) throws GeneralSecurityException {
		synchronized (CIPHERS) {
			CIPHERS.get(schedule)[1].doFinal(block, 0, 8, block, 0);
		}
	}
}
