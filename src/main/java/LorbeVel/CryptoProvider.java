package LorbeVel;

import java.util.List;

/**
 * This class represents a crypto provider.
 */
abstract class CryptoProvider {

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
   * Returns the key with the given alias.
   * 
   * @param aliasName the alias name.
   * @return the key
   */
  public abstract KeyEntry getKey(String aliasName) throws InvalidInputException;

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
   * Gets the chain for the given alias.
   * 
   * @param aliasName the alias name.
   * @return the certificate chain
   */
  public abstract CertificateChain getCertChain(String aliasName) throws InvalidInputException;

  /**
   * Gets the private key for the given alias.
   * 
   * @param aliasName the alias name.
   * @return the private key
   */
  public abstract CipherParameters getPrivateKey(String aliasName) throws InvalidInputException;

}
