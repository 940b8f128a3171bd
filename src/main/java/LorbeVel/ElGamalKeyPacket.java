package LorbeVel;

/**
 * ElGamal key material as unsigned big-endian byte arrays: prime p, generator g, public value y
 * and, for a private key, x.
 */
class ElGamalKeyPacket {
  byte[] p;
  byte[] g;
  byte[] y;
  byte[] x;
}
