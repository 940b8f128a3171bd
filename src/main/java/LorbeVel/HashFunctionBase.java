package LorbeVel;

import java.nio.charset.StandardCharsets;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.security.MessageDigest;

/**
 * Base of the formatters that hash a value: the digest of its UTF-8 bytes, in lower-case hex.
 */
public abstract class HashFunctionBase extends BaseFormatter {

  /**
   * The value hashed with the named algorithm; with key material the hash is the HMAC of that
   * algorithm keyed by the keys' UTF-8 bytes, joined. Null stays null.
   */
  protected String hash(String value, String[] keys, String algorithm) throws ODataException {
    if (value == null) {
      return null;
    }
    try {
      byte[] data = value.getBytes(StandardCharsets.UTF_8);
      byte[] digest;
      if (keys == null || keys.length == 0) {
        digest = MessageDigest.getInstance(algorithm).digest(data);
      } else {
        String name = "Hmac" + algorithm.replace("-", "").toUpperCase();
        Mac mac = Mac.getInstance(name);
        mac.init(new SecretKeySpec(String.join("", keys).getBytes(StandardCharsets.UTF_8), name));
        digest = mac.doFinal(data);
      }
      StringBuilder sb = new StringBuilder(digest.length * 2);
      for (byte b : digest) {
        sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
      }
      return sb.toString();
    } catch (java.security.GeneralSecurityException ex) {
      throw new ODataException(StringUtils.nameOf(this), ex.getMessage());
    }
  }
}
