package LorbeVel;

/**
 * DSA key material as unsigned big-endian byte arrays: the domain parameters p, q, g, the public
 * value y and, for a private key, x.
 */
class DsaKeyPacket {
  byte[] p;
  byte[] q;
  byte[] g;
  byte[] y;
  byte[] x;
}
