package LorbeVel;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Creates the crypto objects by name: symmetric ciphers (CipherParameters on javax.crypto), hashes
 * (BlockTransform) and HMACs (BytesBase) backed by java.security / javax.crypto, random bytes;
 * plus DES weak key checks and RSA / DSA key checks.
 */
class CryptoFactory {

  private static final SecureRandom RANDOM = new SecureRandom();

  /** A cipher by name ("aes", "AES128", "AES256", "3des", "des", "blowfish", "rc2", "rc4"). */
  static CipherParameters createCipher(String name) throws InvalidInputException {
    String n = name.toUpperCase(Locale.ROOT);
    int bits = 0;
    if (n.startsWith("AES") && n.length() > 3 && Character.isDigit(n.charAt(3))) {
      bits = Integer.parseInt(n.substring(3).replaceAll("\\D.*", ""));
      n = "AES";
    }
    CipherParameters cipher = new JceCipher(n);
    if (bits > 0) cipher.setKeySize(bits);
    return cipher;
  }

  /** Sets the cipher mode (1 CBC, 2 ECB, 3 OFB, 4 CFB, 5 CTS, 6 CTR). */
  static void configure(CipherParameters cipher, int mode) {
    setCipherMode(cipher, mode);
  }

  static void setCipherMode(CipherParameters cipher, int mode) {
    cipher.setRounds(mode);
  }

  /** Sets the padding (1 none, 2 PKCS7, 3 zeros). */
  static void setPaddingMode(CipherParameters cipher, int padding) {
    cipher.setCounter(padding);
  }

  static void setIv(CipherParameters cipher, byte[] iv) {
    cipher.setIv(iv);
  }

  static void setKey(CipherParameters cipher, byte[] key) throws InvalidInputException {
    cipher.setKey(key);
  }

  /** A hash by name ("md5", "sha1", "sha-256", "SHA384" ...). */
  static BlockTransform createHash(String name) {
    return new HashTransform(CryptoUtil.newDigest(name));
  }

  static byte[] getHash(BlockTransform hash) {
    return hash.getData();
  }

  static MessageDigest createDigest(String name) {
    return CryptoUtil.newDigest(name);
  }

  /** An HMAC by name ("HMACSHA256", "hmac-sha1", "sha256" ...); key it with initMac. */
  static BytesBase createMac(String name) {
    String n = name.toUpperCase(Locale.ROOT).replace("-", "").replace("_", "");
    return new MacTransform(n.startsWith("HMAC") ? n : "HMAC" + n);
  }

  static void initMac(BytesBase mac, byte[] key) throws InvalidInputException {
    ((MacTransform) mac).setKey(key);
  }

  static byte[] finishMac(BytesBase mac) throws InvalidInputException {
    return mac.transformFinalBlock(new byte[0], 0, 0) == null ? null : mac.getData();
  }

  /** The MAC length in bits. */
  static int getMacLength(BytesBase mac) {
    return CryptoUtil.macLengthOf(((MacTransform) mac).name) * 8;
  }

  static byte[] randomBytes(int count) {
    byte[] b = new byte[count];
    RANDOM.nextBytes(b);
    return b;
  }

  static byte[] generateBytes(int count) {
    return randomBytes(count);
  }

  /** The named SecureRandom algorithm, or the default one for null or "". */
  static SecureRandom getSecureRandom(String algorithm) throws Exception {
    return algorithm == null || algorithm.isEmpty() ? new SecureRandom() : SecureRandom.getInstance(algorithm);
  }

  /** Algorithm names compared without case, '-', '_' and '/'. */
  static boolean namesMatch(String a, String b) {
    if (a == null || b == null) return a == b;
    return a.replaceAll("[-_/ ]", "").equalsIgnoreCase(b.replaceAll("[-_/ ]", ""));
  }

  private static final long[] WEAK_KEYS = { 0x0101010101010101L, 0xFEFEFEFEFEFEFEFEL, 0xE0E0E0E0F1F1F1F1L, 0x1F1F1F1F0E0E0E0EL };
  private static final long[] SEMI_WEAK_KEYS = { 0x01FE01FE01FE01FEL, 0xFE01FE01FE01FE01L, 0x1FE01FE00EF10EF1L,
      0xE01FE01FF10EF10EL, 0x01E001E001F101F1L, 0xE001E001F101F101L, 0x1FFE1FFE0EFE0EFEL, 0xFE1FFE1FFE0EFE0EL,
      0x011F011F010E010EL, 0x1F011F010E010E01L, 0xE0FEE0FEF1FEF1FEL, 0xFEE0FEE0FEF1FEF1L };

  /** True for the four DES weak keys (parity bits ignored) at key[offset]. */
  static boolean isWeakKey(byte[] key, int offset) {
    return matches(key, offset, WEAK_KEYS);
  }

  static boolean isSemiWeakKey(byte[] key, int offset) {
    return matches(key, offset, SEMI_WEAK_KEYS);
  }

  private static boolean matches(byte[] key, int offset, long[] table) {
    long k = 0;
    for (int i = 0; i < 8; i++) k = (k << 8) | (key[offset + i] & 0xfeL);
    for (long t : table) if ((t & 0xFEFEFEFEFEFEFEFEL) == k) return true;
    return false;
  }

  /** Fills in the CRT values (exponents mod p-1, q-1 and the coefficient) an RSA key lacks. */
  static void normalize(RsaKeyPacket key) {
    if (key.privateExponent == null || key.primeP == null || key.primeQ == null) return;
    BigInteger d = new BigInteger(1, key.privateExponent);
    BigInteger p = new BigInteger(1, key.primeP), q = new BigInteger(1, key.primeQ);
    if (key.exponentP == null || key.exponentP.length == 0) key.exponentP = CryptoUtil.unsigned(d.mod(p.subtract(BigInteger.ONE)));
    if (key.exponentQ == null || key.exponentQ.length == 0) key.exponentQ = CryptoUtil.unsigned(d.mod(q.subtract(BigInteger.ONE)));
    if (key.crtCoefficient == null || key.crtCoefficient.length == 0) key.crtCoefficient = CryptoUtil.unsigned(q.modInverse(p));
  }

  /** Checks that an RSA key is consistent (n = p q and e d = 1 mod lcm(p-1, q-1) when private). */
  static void checkKey(RsaKeyPacket key) throws InvalidInputException {
    if (key.modulus == null || key.publicExponent == null) throw new InvalidInputException("Invalid RSA key.");
    if (key.privateExponent == null || key.primeP == null || key.primeQ == null) return;
    BigInteger n = new BigInteger(1, key.modulus), e = new BigInteger(1, key.publicExponent);
    BigInteger d = new BigInteger(1, key.privateExponent);
    BigInteger p = new BigInteger(1, key.primeP), q = new BigInteger(1, key.primeQ);
    BigInteger p1 = p.subtract(BigInteger.ONE), q1 = q.subtract(BigInteger.ONE);
    BigInteger lcm = p1.multiply(q1).divide(p1.gcd(q1));
    if (!p.multiply(q).equals(n) || !e.multiply(d).mod(lcm).equals(BigInteger.ONE))
      throw new InvalidInputException("Invalid RSA key.");
  }

  /** Checks that a DSA key is consistent (q divides p-1, g^q = 1, y = g^x when private). */
  static void checkKey(DsaKeyPacket key) throws InvalidInputException {
    if (key.p == null || key.q == null || key.g == null || key.y == null) throw new InvalidInputException("Invalid DSA key.");
    BigInteger p = new BigInteger(1, key.p), q = new BigInteger(1, key.q), g = new BigInteger(1, key.g), y = new BigInteger(1, key.y);
    boolean ok = p.subtract(BigInteger.ONE).mod(q).signum() == 0 && g.modPow(q, p).equals(BigInteger.ONE);
    if (ok && key.x != null && key.x.length > 0) ok = g.modPow(new BigInteger(1, key.x), p).equals(y);
    if (!ok) throw new InvalidInputException("Invalid DSA key.");
  }

  /** A hash on a java.security MessageDigest. */
  private static final class HashTransform extends BlockTransform {
    private final MessageDigest md;

    HashTransform(MessageDigest md) {
      this.md = md;
    }

    @Override
    public void init() {
      this.md.reset();
      this.position = 0;
    }

    @Override
    protected void update(byte[] pData, int pStart, int pLength) {
      this.md.update(pData, pStart, pLength);
      this.position += pLength;
    }

    @Override
    protected byte[] finishBlock() {
      return this.md.digest();
    }

    @Override
    public int getOutputSize() {
      return this.md.getDigestLength();
    }
  }

  /** An HMAC on a javax.crypto Mac. */
  private static final class MacTransform extends BytesBase {
    final String name;
    private Mac mac;

    MacTransform(String name) {
      this.name = name;
    }

    void setKey(byte[] key) throws InvalidInputException {
      try {
        this.mac = CryptoUtil.newMac(this.name, key);
      } catch (Exception e) {
        throw new InvalidInputException(e.getMessage());
      }
    }

    @Override
    public void init() {
      if (this.mac != null) this.mac.reset();
      this.position = 0;
    }

    @Override
    protected void update(byte[] pData, int pStart, int pLength) throws InvalidInputException {
      if (this.mac == null) throw new InvalidInputException("The MAC has no key.");
      this.mac.update(pData, pStart, pLength);
      this.position += pLength;
    }

    @Override
    protected byte[] finishBlock() throws InvalidInputException {
      if (this.mac == null) throw new InvalidInputException("The MAC has no key.");
      return this.mac.doFinal();
    }

    @Override
    public int getOutputSize() {
      return this.mac == null ? 0 : this.mac.getMacLength();
    }
  }

  /**
   * A symmetric cipher on javax.crypto. As in the other CipherParameters, rounds holds the mode
   * (1 CBC, 2 ECB, 3 OFB, 4 CFB, 5 CTS, 6 CTR) and counter the padding (1 none, 2 PKCS7, 3 zeros).
   */
  private static final class JceCipher extends CipherParameters {
    private final String algorithm;

    JceCipher(String name) {
      String n = name.toUpperCase(Locale.ROOT);
      this.rounds = 1;
      this.counter = 2;
      if (n.equals("3DES") || n.equals("TRIPLEDES") || n.equals("DESEDE")) {
        this.algorithm = "DESede";
        this.keySizeRanges = new SizeRange[] { new SizeRange(128, 192, 64) };
        this.blockSizeRanges = new SizeRange[] { new SizeRange(64, 64, 0) };
        this.keySize = 192;
        this.blockSize = 64;
      } else if (n.equals("DES")) {
        this.algorithm = "DES";
        this.keySizeRanges = new SizeRange[] { new SizeRange(64, 64, 0) };
        this.blockSizeRanges = new SizeRange[] { new SizeRange(64, 64, 0) };
        this.keySize = 64;
        this.blockSize = 64;
      } else if (n.equals("BLOWFISH")) {
        this.algorithm = "Blowfish";
        this.keySizeRanges = new SizeRange[] { new SizeRange(32, 448, 8) };
        this.blockSizeRanges = new SizeRange[] { new SizeRange(64, 64, 0) };
        this.keySize = 128;
        this.blockSize = 64;
      } else if (n.equals("RC2")) {
        this.algorithm = "RC2";
        this.keySizeRanges = new SizeRange[] { new SizeRange(40, 128, 8) };
        this.blockSizeRanges = new SizeRange[] { new SizeRange(64, 64, 0) };
        this.keySize = 128;
        this.blockSize = 64;
      } else if (n.equals("RC4") || n.equals("ARCFOUR")) {
        this.algorithm = "ARCFOUR";
        this.keySizeRanges = new SizeRange[] { new SizeRange(40, 2048, 8) };
        this.blockSizeRanges = new SizeRange[] { new SizeRange(8, 8, 0) };
        this.keySize = 128;
        this.blockSize = 8;
        this.rounds = 2;
        this.counter = 1;
      } else {
        this.algorithm = "AES";
        this.keySizeRanges = new SizeRange[] { new SizeRange(128, 256, 64) };
        this.blockSizeRanges = new SizeRange[] { new SizeRange(128, 128, 0) };
        this.keySize = 256;
        this.blockSize = 128;
      }
      this.ivSize = this.blockSize;
    }

    @Override
    public void initKey() throws InvalidInputException {
      setKey(randomBytes(this.keySize / 8));
    }

    @Override
    public void initIv() throws InvalidInputException {
      setIv(randomBytes(this.blockSize / 8));
    }

    @Override
    public ByteTransform newEncryptor(byte[] key, byte[] iv) throws InvalidInputException {
      return new JceTransform(this.algorithm, this.rounds, this.counter, key, iv, true);
    }

    @Override
    public ByteTransform newDecryptor(byte[] key, byte[] iv) throws InvalidInputException {
      return new JceTransform(this.algorithm, this.rounds, this.counter, key, iv, false);
    }
  }

  /** One direction of a javax.crypto cipher as a ByteTransform. */
  private static final class JceTransform implements ByteTransform {
    private final Cipher cipher;
    private final boolean zeroPad;
    private final boolean encrypt;
    private boolean finished;

    JceTransform(String algorithm, int mode, int padding, byte[] key, byte[] iv, boolean encrypt) throws InvalidInputException {
      String m;
      switch (mode) {
        case 2: m = "ECB"; break;
        case 3: m = "OFB"; break;
        case 4: m = "CFB"; break;
        case 5: m = "CTS"; break;
        case 6: m = "CTR"; break;
        default: m = "CBC"; break;
      }
      boolean stream = algorithm.equals("ARCFOUR");
      this.zeroPad = padding == 3;
      this.encrypt = encrypt;
      try {
        this.cipher = Cipher.getInstance(stream ? algorithm : algorithm + "/" + m + "/" + (padding == 2 && !m.equals("CTR") && !m.equals("CTS") ? "PKCS5Padding" : "NoPadding"));
        SecretKeySpec ks = new SecretKeySpec(algorithm.equals("DESede") && key != null && key.length == 16 ? desedeKey(key) : key, algorithm);
        int op = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        if (stream || m.equals("ECB")) this.cipher.init(op, ks);
        else this.cipher.init(op, ks, new IvParameterSpec(java.util.Arrays.copyOf(iv, this.cipher.getBlockSize())));
      } catch (Exception e) {
        throw new InvalidInputException(e.getMessage());
      }
    }

    /** Expands a two-key (K1 K2) triple DES key to K1 K2 K1. */
    private static byte[] desedeKey(byte[] key) {
      byte[] k = java.util.Arrays.copyOf(key, 24);
      System.arraycopy(key, 0, k, 16, 8);
      return k;
    }

    @Override
    public boolean isFinished() {
      return this.finished;
    }

    @Override
    public int getBlockSize() {
      return Math.max(1, this.cipher.getBlockSize());
    }

    @Override
    public int getOutputSize() {
      return getBlockSize();
    }

    @Override
    public int transformBlock(byte[] src, int srcPos, int srcLen, byte[] dest, int destPos) throws Exception {
      return this.cipher.update(src, srcPos, srcLen, dest, destPos);
    }

    @Override
    public byte[] transform(byte[] src, int srcPos, int srcLen) throws Exception {
      if (this.zeroPad && this.encrypt) {
        int bs = getBlockSize();
        byte[] padded = new byte[(srcLen + bs - 1) / bs * bs];
        System.arraycopy(src, srcPos, padded, 0, srcLen);
        src = padded;
        srcPos = 0;
        srcLen = padded.length;
      }
      this.finished = true;
      return this.cipher.doFinal(src, srcPos, srcLen);
    }
  }
}
