package LorbeVel;

/**
 * A keyed hash (HMAC) over one message: setAlgorithmId picks the HMAC (13 SHA-256, 14 SHA-384,
 * 15 SHA-512), the salt is the HMAC key and the key (or key string) is the message. reset computes
 * the digest; with setEnabled(true) the digest is returned as hex text bytes.
 */
class DigestWrapper {
  private int algorithmId = 13;
  private boolean enabled;
  private byte[] salt = new byte[0];
  private byte[] data = new byte[0];
  private byte[] digest;

  void setAlgorithmId(int id) {
    this.algorithmId = id;
    this.digest = null;
  }

  void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  void setSalt(byte[] salt) {
    this.salt = salt == null ? new byte[0] : salt;
    this.digest = null;
  }

  void setKey(byte[] data) {
    this.data = data == null ? new byte[0] : data;
    this.digest = null;
  }

  void setKeyString(String data) {
    setKey(data == null ? null : data.getBytes(java.nio.charset.StandardCharsets.UTF_8));
  }

  /** Computes the digest of the current key and salt. */
  void reset() {
    String name;
    switch (this.algorithmId) {
      case 14: name = "HMACSHA384"; break;
      case 15: name = "HMACSHA512"; break;
      default: name = "HMACSHA256"; break;
    }
    this.digest = CryptoUtil.hmac(name, this.salt, this.data);
  }

  byte[] getDigest() {
    if (this.digest == null) reset();
    if (!this.enabled) return this.digest;
    return getDigestHex(null).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
  }

  /** The digest as lower-case hex (the property name asked for is not needed). */
  String getDigestHex(String name) {
    if (this.digest == null) reset();
    StringBuilder sb = new StringBuilder();
    for (byte b : this.digest) sb.append(String.format("%02x", b & 0xff));
    return sb.toString();
  }
}
