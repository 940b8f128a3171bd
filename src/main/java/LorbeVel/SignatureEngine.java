package LorbeVel;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

/**
 * DSA signatures on java.security with the key of a DsaKeyPacket: sign needs its private value x,
 * verify its public value y. The digest is named as "SHA1", "SHA-256" ...; signatures are DER.
 */
class SignatureEngine {
	private final String algorithm;
	private final String provider;
	private PrivateKey privateKey;
	private PublicKey publicKey;

	SignatureEngine(String algorithm, String provider) {
		this.algorithm = algorithm;
		this.provider = provider == null ? "" : provider;
	}

	public void init(DsaKeyPacket key) throws InvalidInputException {
		reset();
		try {
			KeyFactory factory = provider.length() == 0 ? KeyFactory.getInstance(algorithm) : KeyFactory.getInstance(algorithm, provider);
			BigInteger p = new BigInteger(1, key.p), q = new BigInteger(1, key.q), g = new BigInteger(1, key.g);
			if (key.x != null && key.x.length > 0)
				privateKey = factory.generatePrivate(new DSAPrivateKeySpec(new BigInteger(1, key.x), p, q, g));
			if (key.y != null && key.y.length > 0)
				publicKey = factory.generatePublic(new DSAPublicKeySpec(new BigInteger(1, key.y), p, q, g));
		} catch (Exception e) {
			throw new InvalidInputException("Invalid " + algorithm + " key: " + e.getMessage());
		}
	}

	/** Forgets the key. */
	public void reset() {
		privateKey = null;
		publicKey = null;
	}

	public byte[] sign(byte[] message, String digest) throws InvalidInputException {
		if (privateKey == null)
			throw new InvalidInputException("No private key is set.");
		try {
			Signature s = newSignature(digest);
			s.initSign(privateKey);
			s.update(message);
			return s.sign();
		} catch (Exception e) {
			throw new InvalidInputException("Unable to sign: " + e.getMessage());
		}
	}

	public boolean verify(byte[] message, String digest, byte[] signature) throws InvalidInputException {
		if (publicKey == null)
			throw new InvalidInputException("No public key is set.");
		try {
			Signature s = newSignature(digest);
			s.initVerify(publicKey);
			s.update(message);
			return s.verify(signature);
		} catch (java.security.SignatureException e) {
			return false;
		} catch (Exception e) {
			throw new InvalidInputException("Unable to verify: " + e.getMessage());
		}
	}

	private Signature newSignature(String digest) throws Exception {
		String name = digest.toUpperCase().replace("-", "") + "with" + algorithm;
		return provider.length() == 0 ? Signature.getInstance(name) : Signature.getInstance(name, provider);
	}
}
