package LorbeVel;

/// @cond hidden
class CryptoProvider extends CryptoProviderBase {
	public CryptoProvider() {
	}

	@Override
	public String getName() {
		return "Acme Java Platform Crypto Provider";
	}

	@Override
	public AsymmetricAlgorithm createAsymmetric(final String algorithm) throws InvalidPaddingException {
		if (this.getAsymmetricNames().contains(algorithm) || algorithm.equals("ecdh")
				|| algorithm.equals("ecdsa")) {
			return new PlatformAsymmetricAlgorithm(algorithm, null);
		}
		throw new InvalidPaddingException(
				"Could not create asymmetric algorithm: \"" + algorithm + "\" not supported.");
	}

	@Override
	public BlockTransform createHash(final String algorithm) throws InvalidPaddingException {
		String algo = algorithm.toLowerCase();
		if (this.getHashNames().contains(algo)) {
			if ("sha224".equals(algo)) {
				algo = "sha-224";
			} else if ("sha256".equals(algo)) {
				algo = "sha-256";
			} else if ("sha384".equals(algo)) {
				algo = "sha-384";
			} else if ("sha512".equals(algo)) {
				algo = "sha-512";
			}
			return new Digest(algo, null);
		}
		throw new InvalidPaddingException(
				"Could not create hash algorithm: \"" + algorithm + "\" not supported.");
	}

	@Override
	public BytesBase createKeyedHash(final String algorithm) throws InvalidPaddingException {
		final String algo = algorithm.toLowerCase();
		if (this.getKeyedHashNames().contains(algo)) {
			return new PlatformKeyedHash(algo, null);
		}
		throw new InvalidPaddingException(
				"Could not create keyed hash algorithm: \"" + algorithm + "\" not supported.");
	}

	@Override
	public RandomSource createRandom(final String algorithm) throws InvalidPaddingException {
		if (algorithm.toLowerCase().equals("rng")) {
			return new SecureWiper();
		}
		throw new InvalidPaddingException(
				"Could not create random number generator: \"" + algorithm + "\" not supported.");
	}

	@Override
	public CipherParameters createSymmetric(final String algorithm) throws InvalidPaddingException {
		final String algo = algorithm.toLowerCase();
		if (algo.equals("aes-gcm") || algo.equals("aesgcm")) {
			return new PlatformGcmCipher(algo, null);
		}
		if (this.getSymmetricNames().contains(algorithm)) {
			return new JceCipherProvider(algo, null);
		}
		throw new InvalidPaddingException(
				"Could not create symmetric algorithm: \"" + algorithm + "\" not supported.");
	}
}
/// @endcond
