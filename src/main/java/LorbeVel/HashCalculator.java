package LorbeVel;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Computes a message digest of the data given to update: algorithm 0 is SHA-1, 2 SHA-256. With
 * encodeResult set (the default) the result is the base64 text of the digest, else the raw digest.
 */
class HashCalculator
{
	private String algorithm = "SHA-1";
	private boolean encodeResult = true;
	private final java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
	private byte[] result = null;

	void setAlgorithm(int algorithm)
	{
		switch (algorithm)
		{
		case 0:
			this.algorithm = "SHA-1";
			break;
		case 2:
			this.algorithm = "SHA-256";
			break;
		default:
			throw new SshException(101, "Unsupported hash algorithm: " + algorithm);
		}
	}

	void setEncodeResult(boolean encodeResult)
	{
		this.encodeResult = encodeResult;
	}

	void update(byte[] buffer, int offset, int length)
	{
		data.write(buffer, offset, length);
	}

	void compute()
	{
		try
		{
			byte[] digest = MessageDigest.getInstance(algorithm).digest(data.toByteArray());
			result = encodeResult ? Base64.getEncoder().encode(digest) : digest;
			data.reset();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new SshException(e, 101, "Unsupported hash algorithm: " + algorithm);
		}
	}

	byte[] getResult()
	{
		return result;
	}
}
