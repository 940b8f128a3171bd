package LorbeVel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Base of the formatters that hash a value: the digest of its UTF-8 bytes, in lower-case hex.
 */
public abstract class HashFunctionBase extends BaseFormatter {

  /**
   * The value hashed with the named algorithm (MD5, SHA-1, SHA-256...); null stays null. The
   * formatter's options do not change the hash.
   */
  protected String a(String value, String[] args, String algorithm) throws ODataException {
    if (value == null) {
      return null;
    }
    try {
      byte[] digest = MessageDigest.getInstance(algorithm).digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder(digest.length * 2);
      for (byte b : digest) {
        sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
      }
      return sb.toString();
    } catch (java.security.NoSuchAlgorithmException ex) {
      throw new ODataException(StringUtils.nameOf(this), ex.getMessage());
    }
  }
}
