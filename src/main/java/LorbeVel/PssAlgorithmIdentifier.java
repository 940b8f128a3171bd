package LorbeVel;

/**
 * Algorithm identifier for MGF1 with a SHA-1 hash algorithm.
 */
class PssAlgorithmIdentifier extends AlgorithmIdentifier {

  HashAlgorithmIdentifier pssParams = new HashAlgorithmIdentifier();

  /**
   * Initializes the class
   */
  public PssAlgorithmIdentifier() {
    // MGF1
    algorithm.oid = "1.2.840.113549.1.1.8";
    // The hash identifier is the parameters of this MGF1 identifier, so changes to pssParams show
    // up in it.
    parameters = pssParams;

    // Setup global defaults
    pssParams.parameters.setIncluded(false);
    // SHA-1
    pssParams.algorithm.oid = "1.3.14.3.2.26";
  }
}
