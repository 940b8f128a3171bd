package LorbeVel;

/**
 * RSA key material as unsigned big-endian byte arrays: the public part (modulus, public exponent)
 * and, for a private key, the private exponent, primes, CRT exponents and coefficient.
 */
class RsaKeyPacket {
  byte[] modulus;
  byte[] publicExponent;
  byte[] privateExponent;
  byte[] primeP;
  byte[] primeQ;
  byte[] exponentP;
  byte[] exponentQ;
  byte[] crtCoefficient;
}
