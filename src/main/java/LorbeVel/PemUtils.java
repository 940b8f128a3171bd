package LorbeVel;

import java.io.UnsupportedEncodingException;

/**
 * Helper functions for handling PEM certificates.
 *
 */
public class PemUtils extends EncodingSupport {

  final static byte[] BEGIN_MARKER = latin1Bytes("-----BEGIN CERTIFICATE-----");
  final static byte[] END_MARKER = latin1Bytes("-----END CERTIFICATE-----");

  final static String[] ENCODINGS = new String[] {"ISO-2022-JP", "UTF-8", "SHIFT_JIS", "EUC-JP"};

  // Converts a byte array to string using ISO-8859-1, so each byte becomes an individual character.
  static String bytesToLatin1(byte[] b) {
    try {
      return new String(b, "ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
      // Falls back to the platform charset, which may not map each byte to one character.
      return new String(b);
    }
  }

  // Converts a string to byte using the default platform encoding.
  static byte[] stringToBytes(String str) {
    return str.getBytes();
  }

  // Converts an ASCII string to a byte array.
  static byte[] latin1Bytes(String str) {
    try {
      return str.getBytes("ISO-8859-1");
    } catch(UnsupportedEncodingException e) {
      return str.getBytes();
    }
  }

  static long hexToLong(String hex) {
    // Parsed as an int, so values above 7fffffff throw instead of widening to long.
    return Integer.parseInt(hex, 16);
  }


  public static char charAt(java.lang.StringBuffer sb, int x) {
    return sb.charAt(x);
  }

  public static String substring(java.lang.StringBuffer sb, int x, int y) {
    return sb.substring(x, y);
  }

  public static String substringFrom(java.lang.StringBuffer sb, int x) {
    return sb.substring(x);
  }

  public static String substringOf(java.lang.String str, int x) {
    return str.substring(x);
  }

  public static boolean equalsIgnoreCase(String s1, String s2) {
    return s1.equalsIgnoreCase(s2);
  }

}
