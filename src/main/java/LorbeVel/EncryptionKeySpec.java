package LorbeVel;

import java.security.spec.KeySpec;

/**
 * Holds key bytes and parameters as given, without copying the array.
 */
class EncryptionKeySpec implements KeySpec {
  private KeyAlgorithmParameters parameters;
  private byte[] keyBytes;

  public EncryptionKeySpec(byte[] keyBytes, KeyAlgorithmParameters parameters) {
    this.parameters = parameters;
    this.keyBytes = keyBytes;
  }
}
