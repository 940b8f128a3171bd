package LorbeVel;

import java.util.List;

/**
 * This class represents a crypto provider.
 */
abstract class CryptoProvider extends CryptoProviderBase {

  /**
   * The default cryptoprovider.
   */
  private static CryptoProvider defaultProvider = new DefaultCryptoProvider();

  /**
   * Enables or disables FIPS mode by replacing the default provider.
   */
  public static void setFipsMode(boolean settingValue) {
    // Type 2 selects the FIPS provider; false selects type 1, which gives the default provider.
    int fipsProvider = settingValue ? 2 : 1;
    setDefaultProvider(createProvider(fipsProvider));
  }

  /**
   * Determines whether the default crypto provider is a FIPS crypto provider.
   * 
   * @return true if the default provider is a FIPS provider
   */
  public static boolean isFipsMode() {
    return defaultProvider instanceof FipsCryptoProvider;
  }

  /**
   * Sets the default crypto provider from a provider instance or a provider name.
   */
  public static void setDefaultProvider(Object settingValue) {
    // Values that are neither a provider nor a String are ignored, and the current provider is
    // kept.
    if (settingValue instanceof CryptoProvider) {
      CryptoProvider cp = (CryptoProvider) settingValue;
      CryptoProvider.defaultProvider = cp;
    } else if (settingValue instanceof String) {
      String providerName = (String) settingValue;
      // An empty name or the default provider's name restores the default provider.
      if (providerName == null || providerName.length() == 0
          || StringUtil.areEqual(providerName, "/n software Default Crypto Provider")) {
        CryptoProvider.defaultProvider = new DefaultCryptoProvider();
      } else {
        try {
          // Any other name is loaded by reflection; if that fails, an SshException with code 202
          // is thrown and the current provider stays in place.
          CryptoProvider.defaultProvider = new ReflectiveCryptoProvider(providerName);
        } catch (Exception e) {
          throw new SshException(e, 202,
              "Could not set default crypto provider: " + SshException.describe(e));
        }
      }
    }
  }

  /**
   * Gets the default crypto provider.
   */
  public static CryptoProvider getDefaultProvider() {
    return CryptoProvider.defaultProvider;
  }

  /**
   * Creates a new crypto provider instance.
   * 
   * @param type the type of the crypto provider.
   * @return the crypto provider instance
   */
  public static CryptoProvider createProvider(int type) {
    CryptoProvider result = null;
    // Type 2 gives the FIPS provider and type 3 the system provider; any other value gives the
    // default provider.
    if (2 == type) {
      result = new FipsCryptoProvider();
    } else if (3 == type) {
      result = new SystemCryptoProvider();
    } else {
      result = new DefaultCryptoProvider();
    }

    return result;
  }

  /**
   * Checks whether an entry exists in the given collection
   * 
   * @param entries the entries
   * @param aliasName the alias name
   * @return true if it exists, false otherwise
   */
  private boolean containsAlias(List entries, String aliasName) {
    for (int i = 0; i < entries.size(); i++) {
      // Entries are compared with CryptoFactory.namesMatch, not by plain string equality; each
      // entry is cast to String.
      if (CryptoFactory.namesMatch(aliasName, (String) entries.get(i)))
        return true;
    }
    return false;
  }

  /**
   * Checks whether an entry exists in the provider
   * 
   * @param aliasName the alias name
   * @return true if it exists, false otherwise or if listing fails
   */
  public boolean hasEntry(String aliasName) {
    try {
      // Any failure while listing the entries counts as "not found".
      return containsAlias(listEntries(), aliasName);
    } catch (Exception ignore) {
      return false;
    }
  }

  /**
   * Gets the provider name.
   * 
   * @return the name of the crypto provider.
   */
  public abstract String getProviderName();

  /**
   * Lists the entries of the provider.
   * 
   * @return the list of entry aliases.
   */
  public abstract List listEntries() throws InvalidInputException;

  /**
   * Returns the asymmetric algorithm with the given name.
   * 
   * @param aliasName the algorithm name.
   * @return the asymmetric algorithm
   */
  public abstract AsymmetricAlgorithm getKey(String aliasName) throws InvalidInputException;

  /**
   * Returns the certificate with the given alias.
   * 
   * @param aliasName the alias name.
   * @return the certificate
   */
  public abstract BlockTransform getCertificate(String aliasName) throws InvalidInputException;

  /**
   * Get the secret key associated with the supplied alias name.
   * 
   * @param aliasName the alias name.
   * @return the secret key
   */
  public abstract BytesBase getSecretKey(String aliasName) throws InvalidInputException;

  /**
   * Gets the random number generator with the given name.
   * 
   * @param aliasName the generator name.
   * @return the random number generator
   */
  public abstract RandomGenerator getCertChain(String aliasName) throws InvalidInputException;

  /**
   * Gets the private key for the given alias.
   * 
   * @param aliasName the alias name.
   * @return the private key
   */
  public abstract CipherParameters getPrivateKey(String aliasName) throws InvalidInputException;

/// @cond hidden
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
/// @endcond
}
