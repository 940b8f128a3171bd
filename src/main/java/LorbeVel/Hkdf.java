package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HKDF key derivation (RFC 5869) over HMAC with the hash given by id, as DigestEngine numbers
 * them: 1 MD5, 2 SHA-1, 3 SHA-256, 4 SHA-384, 5 SHA-512.
 */
final class Hkdf
{
	private Hkdf()
	{
	}

	private static Mac mac(int hashAlgorithm, byte[] key) throws GeneralSecurityException
	{
		String name;
		switch (hashAlgorithm) {
			case 1: name = "HmacMD5"; break;
			case 2: name = "HmacSHA1"; break;
			case 4: name = "HmacSHA384"; break;
			case 5: name = "HmacSHA512"; break;
			default: name = "HmacSHA256"; break;
		}
		Mac mac = Mac.getInstance(name);
		// An empty salt stands for a block of zeros as long as the hash.
		if (key == null || key.length == 0)
			key = new byte[mac.getMacLength()];
		mac.init(new SecretKeySpec(key, name));
		return mac;
	}

	/** The pseudorandom key: HMAC(salt, input key material). */
	static byte[] extract(int hashAlgorithm, byte[] salt, byte[] inputKey) throws GeneralSecurityException
	{
		return mac(hashAlgorithm, salt).doFinal(inputKey);
	}

	/** length bytes of output keying material from the pseudorandom key and info. */
	static byte[] expand(int hashAlgorithm, byte[] prk, byte[] info, int length) throws GeneralSecurityException
	{
		Mac mac = mac(hashAlgorithm, prk);
		if (length > 255 * mac.getMacLength())
			throw new GeneralSecurityException("HKDF output of " + length + " bytes is too long.");
		ByteArrayOutputStream out = new ByteArrayOutputStream(length);
		byte[] block = new byte[0];
		for (int counter = 1; out.size() < length; counter++) {
			mac.update(block);
			if (info != null)
				mac.update(info);
			mac.update((byte) counter);
			block = mac.doFinal();
			out.write(block, 0, Math.min(block.length, length - out.size()));
		}
		return out.toByteArray();
	}
}
