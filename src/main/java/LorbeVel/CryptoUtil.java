package LorbeVel;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Locale;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One crypto object for the protocol code: a digest, an HMAC, a symmetric cipher (block modes,
 * CFB streaming, GCM/CCM/ChaCha20-Poly1305 AEAD), an RSA key or a random source, picked by the
 * init call; plus static helpers (digests, HMAC, PBKDF2, Diffie-Hellman, algorithm support flags).
 * Everything runs on the JDK's java.security / javax.crypto.
 * Cipher modes follow the numbering CBC=1, ECB=2, OFB=3, CFB=4, CTS=5; paddings None=1, PKCS7=2, Zeros=3.
 */
class CryptoUtil {

  private static final int KIND_NONE = 0, KIND_DIGEST = 1, KIND_MAC = 2, KIND_CIPHER = 3, KIND_RSA = 4, KIND_RNG = 5;

  private static volatile SecureRandom random = new SecureRandom();

  /** Algorithm switches read by the SSH algorithm lists; a change shows up on their next call. */
  static volatile boolean strictKexOnly = false;
  static volatile boolean classicKexOnly = false;
  static volatile boolean legacyAlgorithmsEnabled = false;
  static volatile boolean tripleDesEnabled = true;
  static volatile boolean cast128Enabled = false;
  static volatile boolean blowfishEnabled = false;
  static volatile boolean arcfourEnabled = false;
  static volatile boolean chaCha20Enabled = true;
  static volatile boolean edDsaEnabled = true;
  static volatile boolean md5Enabled = false;
  static volatile boolean ripemd160Enabled = false;
  static volatile boolean umacEnabled = false;

  private int kind = KIND_NONE;
  private MessageDigest md;
  private Mac mac;
  private byte[] result;

  // symmetric cipher state
  private String cipherAlgorithm;
  private boolean decrypting;
  private int cipherMode = 1;
  private int paddingMode = 1;
  private byte[] key;
  private byte[] iv;
  private byte[] aad;
  private int tagLength = 16;
  private Cipher cipher;
  private boolean initialized;
  private byte[] cfbRegister;
  private byte[] cfbStream;
  private int cfbPos;

  // RSA state
  private PublicKey publicKey;
  private PrivateKey privateKey;

  // random state
  private SecureRandom rng;

  // ---------------------------------------------------------------- static helpers

  /** Digest of data with a named algorithm; "MD5SHA1" is the MD5 digest followed by the SHA-1 digest. */
  static byte[] digest(String algorithm, byte[] data) {
    String a = algorithm == null ? "" : algorithm.toUpperCase(Locale.ROOT).replace("_", "").replace("-", "");
    if (a.equals("MD5SHA1")) {
      byte[] m = digest("MD5", data), s = digest("SHA1", data);
      byte[] out = Arrays.copyOf(m, m.length + s.length);
      System.arraycopy(s, 0, out, m.length, s.length);
      return out;
    }
    return newDigest(algorithm).digest(data == null ? new byte[0] : data);
  }

  static byte[] hash(String algorithm, byte[] data) {
    return digest(algorithm, data);
  }

  static byte[] hmac(String algorithm, byte[] key, byte[] data) {
    try {
      Mac m = newMac(algorithm, key);
      return m.doFinal(data == null ? new byte[0] : data);
    } catch (Exception e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /** HMAC of data keyed with key (note the order: data first). */
  static byte[] computeHmac(String algorithm, byte[] data, byte[] key) {
    return hmac(algorithm, key, data);
  }

  /** PBKDF2 with the named HMAC as PRF; keySize in bytes. */
  static byte[] deriveKey(String hmacAlgorithm, byte[] password, byte[] salt, int iterations, int keySize) {
    Mac prf;
    try {
      prf = newMac(hmacAlgorithm, password);
    } catch (Exception e) {
      throw new IllegalArgumentException("Unsupported HMAC algorithm: " + hmacAlgorithm, e);
    }
    int hLen = prf.getMacLength();
    byte[] out = new byte[keySize];
    int blocks = (keySize + hLen - 1) / hLen;
    for (int i = 1; i <= blocks; i++) {
      prf.update(salt);
      prf.update(new byte[] { (byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i });
      byte[] u = prf.doFinal();
      byte[] t = u.clone();
      for (int j = 1; j < iterations; j++) {
        u = prf.doFinal(u);
        for (int k = 0; k < t.length; k++) t[k] ^= u[k];
      }
      System.arraycopy(t, 0, out, (i - 1) * hLen, Math.min(hLen, keySize - (i - 1) * hLen));
    }
    return out;
  }

  /** PBKDF2 (the digest names the HMAC, e.g. "hmacsha256"); length in bytes. */
  static byte[] pbkdf2(String digest, byte[] password, byte[] salt, int iterations, int length) {
    return deriveKey(digest, password, salt, iterations, length);
  }

  /**
   * Decrypts a resource the code carries in hidden form (such as the built-in certificate of the
   * local OAuth callback server). Such resources are not decoded in this tree: it always refuses,
   * and the caller goes on without the resource.
   */
  static byte[] decrypt(String key, String data) throws java.security.GeneralSecurityException {
    throw new java.security.GeneralSecurityException("Built-in hidden resources are not decoded.");
  }

  /** Argon2 (type 0 Argon2d, 1 Argon2i, 2 Argon2id, version 0x13) over Bouncy Castle; memory in KiB. */
  static byte[] deriveArgon2(int type, byte[] password, byte[] salt, int iterations, int memoryKiB, int parallelism, int length) {
    org.bouncycastle.crypto.generators.Argon2BytesGenerator gen = new org.bouncycastle.crypto.generators.Argon2BytesGenerator();
    gen.init(new org.bouncycastle.crypto.params.Argon2Parameters.Builder(type).withVersion(0x13).withSalt(salt)
        .withIterations(iterations).withMemoryAsKB(memoryKiB).withParallelism(parallelism).build());
    byte[] out = new byte[length];
    gen.generateBytes(password, out);
    return out;
  }

  /** The ML-KEM parameter set of 512, 768 or 1024. */
  /** An ML-KEM key pair: { expanded private key, public (encapsulation) key }. */
  static byte[][] mlKemGenerateKeyPair(int bits) throws InvalidInputException {
    return new MlKemEngine(MlKemParams.forParamSet(bits)).generateKeyPair(randomBytes(64));
  }

  /** Encapsulates against an ML-KEM public key (800, 1184 or 1568 bytes): { ciphertext, shared secret }. */
  static byte[][] mlKemEncapsulate(byte[] publicKey) throws InvalidInputException {
    int bits = publicKey == null ? 0 : publicKey.length == 800 ? 512 : publicKey.length == 1184 ? 768 : publicKey.length == 1568 ? 1024 : 0;
    return new MlKemEngine(MlKemParams.forParamSet(bits)).encapsulate(publicKey, randomBytes(32));
  }

  /** Decapsulates a ciphertext with an expanded ML-KEM private key (1632, 2400 or 3168 bytes). */
  static byte[] mlKemDecapsulate(byte[] privateKey, byte[] ciphertext) throws InvalidInputException {
    int bits = privateKey.length == 1632 ? 512 : privateKey.length == 2400 ? 768 : privateKey.length == 3168 ? 1024 : 0;
    return new MlKemEngine(MlKemParams.forParamSet(bits)).decapsulate(privateKey, ciphertext);
  }

  static byte[] randomBytes(int count) {
    byte[] b = new byte[count];
    random.nextBytes(b);
    return b;
  }

  /** Drops the shared random generator so the next use seeds a new one. */
  static void clearRandom() {
    random = new SecureRandom();
  }

  static boolean isEccSupported() {
    return isAvailable("KeyAgreement", "ECDH") && isAvailable("Signature", "SHA256withECDSA");
  }

  static boolean isRsaSupported() {
    return isAvailable("Cipher", "RSA/ECB/PKCS1Padding");
  }

  static boolean is3DesSupported() {
    return isAvailable("Cipher", "DESede/CBC/NoPadding");
  }

  static boolean isStrictKexOnly() { return strictKexOnly; }
  static boolean isClassicKexOnly() { return classicKexOnly; }
  static boolean isLegacyAlgorithmsEnabled() { return legacyAlgorithmsEnabled; }
  static boolean is3desEnabled() { return tripleDesEnabled; }
  static boolean isCast128Enabled() { return cast128Enabled; }
  static boolean isBlowfishEnabled() { return blowfishEnabled; }
  static boolean isArcfourEnabled() { return arcfourEnabled; }
  static boolean isChaCha20Enabled() { return chaCha20Enabled; }
  static boolean isEdDsaEnabled() { return edDsaEnabled; }
  static boolean isMd5Enabled() { return md5Enabled; }
  static boolean isRipemd160Enabled() { return ripemd160Enabled; }
  static boolean isUmacEnabled() { return umacEnabled; }

  /** Output length in bytes of an HMAC ("HMACSHA256" ...), 0 for an unknown name. */
  static int macLengthOf(String hmacName) {
    try {
      return newMac(hmacName, new byte[] { 0 }).getMacLength();
    } catch (Exception e) {
      return 0;
    }
  }

  /** Key size in bits for a cipher name such as "AES-GCM", "3DES", "CHACHA20-POLY1305". */
  static int keyBitsOf(String cipherName) {
    String n = cipherName == null ? "" : cipherName.toUpperCase(Locale.ROOT);
    if (n.contains("CHACHA")) return 256;
    if (n.contains("3DES") || n.contains("DESEDE") || n.contains("TRIPLEDES")) return 192;
    if (n.startsWith("DES")) return 64;
    if (n.contains("256")) return 256;
    if (n.contains("192")) return 192;
    if (n.contains("RC4") || n.contains("ARCFOUR")) return 128;
    return 128;
  }

  /** A new RSA key of the given size, as key material. */
  static RsaKeyPacket createKeyPacket(int bits) throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(bits, random);
    KeyPair kp = g.generateKeyPair();
    RSAPrivateCrtKey k = (RSAPrivateCrtKey) kp.getPrivate();
    RsaKeyPacket p = new RsaKeyPacket();
    p.modulus = unsigned(k.getModulus());
    p.publicExponent = unsigned(k.getPublicExponent());
    p.privateExponent = unsigned(k.getPrivateExponent());
    p.primeP = unsigned(k.getPrimeP());
    p.primeQ = unsigned(k.getPrimeQ());
    p.exponentP = unsigned(k.getPrimeExponentP());
    p.exponentQ = unsigned(k.getPrimeExponentQ());
    p.crtCoefficient = unsigned(k.getCrtCoefficient());
    return p;
  }

  /** Diffie-Hellman shared secret: peerPublic ^ privateKey mod prime. */
  static BigInteger computeDhSecret(BigInteger peerPublic, BigInteger privateKey, BigInteger prime, BigInteger generator) {
    if (peerPublic.signum() <= 0 || peerPublic.compareTo(prime.subtract(BigInteger.ONE)) >= 0)
      throw new IllegalArgumentException("Invalid Diffie-Hellman public value.");
    return peerPublic.modPow(privateKey, prime);
  }

  static BigInteger computeDh(BigInteger peerPublic, BigInteger privateKey, BigInteger prime, BigInteger generator) {
    return computeDhSecret(peerPublic, privateKey, prime, generator);
  }

  /** A Diffie-Hellman key pair { private x, public g^x mod p }; bits is the private value's size (0: from p). */
  static BigInteger[] createDhKeyPair(BigInteger generator, BigInteger prime, int bits) {
    int size = bits > 0 ? Math.min(bits, prime.bitLength() - 1) : prime.bitLength() - 1;
    BigInteger x;
    do {
      x = new BigInteger(size, random);
    } while (x.compareTo(BigInteger.ONE) <= 0);
    return new BigInteger[] { x, generator.modPow(x, prime) };
  }

  static BigInteger[] dhParams(BigInteger generator, BigInteger prime, int order) {
    return createDhKeyPair(generator, prime, order);
  }

  // ---------------------------------------------------------------- digest / MAC

  /** Starts a digest ("md5", "sha1", "sha-256", "SHA256" ...). */
  void init(String algorithm) {
    this.md = newDigest(algorithm);
    this.kind = KIND_DIGEST;
    this.result = null;
  }

  void setDigest(String algorithm) {
    init(algorithm);
  }

  /** Starts an HMAC ("HMACSHA256" ...) keyed with key. */
  void initMac(String algorithm, byte[] key) throws InvalidInputException {
    try {
      this.mac = newMac(algorithm, key);
    } catch (Exception e) {
      throw new InvalidInputException(e.getMessage());
    }
    this.kind = KIND_MAC;
    this.result = null;
  }

  /** True while no algorithm has been set up. */
  boolean isDisabled() {
    return this.kind == KIND_NONE;
  }

  int getDigestLength() {
    if (this.kind == KIND_MAC) return this.mac.getMacLength();
    if (this.kind == KIND_DIGEST) return this.md.getDigestLength();
    return 0;
  }

  void reset() {
    if (this.md != null) this.md.reset();
    if (this.mac != null) this.mac.reset();
    this.result = null;
  }

  /** Adds data to the digest or MAC; last finishes it, the value is then read with getResult. */
  void update(byte[] data, boolean last) {
    update(data, 0, data == null ? 0 : data.length, last);
  }

  void update(byte[] data, int offset, int length, boolean last) {
    if (this.kind == KIND_MAC) {
      if (length > 0) this.mac.update(data, offset, length);
      if (last) this.result = this.mac.doFinal();
    } else if (this.kind == KIND_DIGEST) {
      if (length > 0) this.md.update(data, offset, length);
      if (last) this.result = this.md.digest();
    } else {
      throw new IllegalStateException("No digest algorithm set.");
    }
  }

  void addData(byte[] data, boolean last) {
    update(data, last);
  }

  /** The finished digest or MAC (finishing it if update was never called with last). */
  byte[] getResult() {
    if (this.result == null) update(new byte[0], true);
    return this.result;
  }

  byte[] digest() {
    return getResult();
  }

  byte[] doFinal() {
    return getResult();
  }

  // ---------------------------------------------------------------- random

  /** "rng": a random generator seeded with seed. */
  void init(String algorithm, byte[] seed) {
    this.kind = KIND_RNG;
    this.rng = new SecureRandom();
    if (seed != null && seed.length > 0) this.rng.setSeed(seed);
  }

  void nextBytes(byte[] buffer, int offset, int length) {
    SecureRandom r = this.rng != null ? this.rng : random;
    byte[] b = new byte[length];
    r.nextBytes(b);
    System.arraycopy(b, 0, buffer, offset, length);
  }

  // ---------------------------------------------------------------- symmetric ciphers

  /**
   * Sets up a cipher: algorithm ("aes", "aes-ccm", "aes-gcm", "3des", "cast5", "blowfish", "chacha20-poly1305"...),
   * key, iv (or nonce), decrypt, mode and padding.
   */
  void init(String algorithm, byte[] key, byte[] iv, boolean decrypt, int mode, int padding) {
    this.kind = KIND_CIPHER;
    this.cipherAlgorithm = algorithm;
    this.key = key;
    this.iv = iv;
    this.decrypting = decrypt;
    this.cipherMode = mode;
    this.paddingMode = padding;
    this.cipher = null;
    this.cfbRegister = null;
    this.initialized = true;
  }

  /** Sets up the cipher of a TLS suite for one direction; the key comes with setKeyMaterial. */
  void initialize(String cipherName, byte[] clientRandom, byte[] serverRandom, boolean encrypt, int mode, int padding) {
    init(cipherName, this.key, this.iv, !encrypt, mode, padding);
  }

  boolean isInitialized() {
    return this.initialized;
  }

  /** Key, AEAD tag length and IV (for AEAD suites the fixed part of the nonce). */
  void setKeyMaterial(byte[] key, int tagLength, byte[] iv) {
    this.key = key;
    this.tagLength = tagLength;
    this.iv = iv;
    this.cipher = null;
    this.cfbRegister = null;
  }

  /** Nonce, tag length (bytes) and associated data of an AEAD cipher. */
  void setNonce(byte[] nonce, int tagLength, byte[] aad) {
    this.iv = nonce;
    this.tagLength = tagLength;
    this.aad = aad;
    this.cipher = null;
  }

  byte[] encrypt(byte[] data, int offset, int length, boolean last) throws Exception {
    setDirection(false);
    return process(data, offset, length, last);
  }

  byte[] decrypt(byte[] data, int offset, int length, boolean last) throws Exception {
    setDirection(true);
    return process(data, offset, length, last);
  }

  /** A change of direction restarts the cipher state. */
  private void setDirection(boolean decrypt) {
    if (this.decrypting != decrypt) {
      this.decrypting = decrypt;
      this.cipher = null;
      this.cfbRegister = null;
    }
  }

  byte[] aeadEncrypt(byte[] data, int offset, int length, boolean last) throws Exception {
    return encrypt(data, offset, length, last);
  }

  byte[] aeadDecrypt(byte[] data, int offset, int length, boolean last) throws Exception {
    return decrypt(data, offset, length, last);
  }

  byte[] doFinal(byte[] data, int offset, int length, boolean last) throws Exception {
    return process(data, offset, length, last);
  }

  byte[] encryptBlocks(byte[] data, int offset, int length, boolean last) throws Exception {
    return encrypt(data, offset, length, last);
  }

  byte[] decryptBlocks(byte[] data, int offset, int length, boolean last) throws Exception {
    return decrypt(data, offset, length, last);
  }

  /**
   * AEAD seal of a TLS record: data ends with the explicit nonce (the nonce bytes the IV lacks);
   * the output is that explicit nonce followed by ciphertext and tag.
   */
  byte[] sealAead(byte[] data, int offset, int length, boolean last) throws Exception {
    int explicit = Math.max(0, 12 - (this.iv == null ? 0 : this.iv.length));
    byte[] nonce = concat(this.iv, Arrays.copyOfRange(data, offset + length - explicit, offset + length));
    Cipher c = aeadCipher(Cipher.ENCRYPT_MODE, nonce);
    if (this.aad != null && this.aad.length > 0) c.updateAAD(this.aad);
    byte[] sealed = c.doFinal(data, offset, length - explicit);
    return concat(Arrays.copyOfRange(nonce, nonce.length - explicit, nonce.length), sealed);
  }

  /** Opens what sealAead made: explicit nonce, ciphertext and tag; a wrong tag throws. */
  byte[] openAead(byte[] data, int offset, int length, boolean last) throws Exception {
    int explicit = Math.max(0, 12 - (this.iv == null ? 0 : this.iv.length));
    byte[] nonce = concat(this.iv, Arrays.copyOfRange(data, offset, offset + explicit));
    Cipher c = aeadCipher(Cipher.DECRYPT_MODE, nonce);
    if (this.aad != null && this.aad.length > 0) c.updateAAD(this.aad);
    return c.doFinal(data, offset + explicit, length - explicit);
  }

  private Cipher aeadCipher(int opmode, byte[] nonce) throws Exception {
    String n = this.cipherAlgorithm.toUpperCase(Locale.ROOT);
    Cipher c;
    if (n.contains("CHACHA")) {
      c = Cipher.getInstance("ChaCha20-Poly1305");
      c.init(opmode, new SecretKeySpec(this.key, "ChaCha20"), new IvParameterSpec(nonce));
    } else if (n.contains("OCB") || n.contains("EAX")) {
      // the platform has no OCB or EAX; Bouncy Castle's provider runs them
      c = Cipher.getInstance("AES/" + (n.contains("OCB") ? "OCB" : "EAX") + "/NoPadding", new org.bouncycastle.jce.provider.BouncyCastleProvider());
      c.init(opmode, new SecretKeySpec(this.key, "AES"), new org.bouncycastle.jcajce.spec.AEADParameterSpec(nonce, this.tagLength * 8));
    } else {
      c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(opmode, new SecretKeySpec(this.key, "AES"), new GCMParameterSpec(this.tagLength * 8, nonce));
    }
    return c;
  }

  private byte[] process(byte[] data, int offset, int length, boolean last) throws Exception {
    if (this.kind != KIND_CIPHER) throw new IllegalStateException("No cipher set.");
    String n = this.cipherAlgorithm.toUpperCase(Locale.ROOT);
    if (n.contains("CCM")) {
      byte[] in = Arrays.copyOfRange(data, offset, offset + length);
      Ccm ccm = new Ccm(Cipher.getInstance(jceName(n) + "/ECB/NoPadding"), this.key, jceName(n));
      return this.decrypting ? ccm.open(this.iv, this.aad, in, this.tagLength) : ccm.seal(this.iv, this.aad, in, this.tagLength);
    }
    if (n.contains("GCM") || n.contains("POLY1305") || n.contains("OCB") || n.contains("EAX")) {
      Cipher c = aeadCipher(this.decrypting ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, this.iv);
      if (this.aad != null && this.aad.length > 0) c.updateAAD(this.aad);
      return c.doFinal(data, offset, length);
    }
    if (this.cipherMode == 4) return cfb(data, offset, length);
    if (this.cipher == null) {
      String name = jceName(n);
      this.cipher = Cipher.getInstance(name + "/" + modeName() + "/" + (this.paddingMode == 2 ? "PKCS5Padding" : "NoPadding"));
      SecretKeySpec ks = new SecretKeySpec(this.key, name);
      int op = this.decrypting ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
      if (this.cipherMode == 2 || name.equals("RC4") || name.equals("ARCFOUR")) this.cipher.init(op, ks);
      else this.cipher.init(op, ks, new IvParameterSpec(this.iv, 0, this.cipher.getBlockSize()));
    }
    if (this.paddingMode == 3 && !this.decrypting && last) {
      int bs = this.cipher.getBlockSize();
      int padded = bs == 0 ? length : ((length + bs - 1) / bs) * bs;
      byte[] in = new byte[padded];
      System.arraycopy(data, offset, in, 0, length);
      data = in;
      offset = 0;
      length = padded;
    }
    byte[] out = last ? this.cipher.doFinal(data, offset, length) : this.cipher.update(data, offset, length);
    if (last) this.cipher = null;
    return out == null ? new byte[0] : out;
  }

  /** Full-block CFB (as OpenPGP uses it), streaming any length across calls. */
  private byte[] cfb(byte[] data, int offset, int length) throws Exception {
    if (this.cipher == null) {
      String name = jceName(this.cipherAlgorithm.toUpperCase(Locale.ROOT));
      this.cipher = Cipher.getInstance(name + "/ECB/NoPadding");
      this.cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(this.key, name));
      this.cfbRegister = Arrays.copyOf(this.iv, this.cipher.getBlockSize());
      this.cfbPos = this.cfbRegister.length;
    }
    int bs = this.cfbRegister.length;
    byte[] out = new byte[length];
    for (int i = 0; i < length; i++) {
      if (this.cfbPos == bs) {
        this.cfbStream = this.cipher.doFinal(this.cfbRegister);
        this.cfbPos = 0;
      }
      byte in = data[offset + i];
      out[i] = (byte) (in ^ this.cfbStream[this.cfbPos]);
      // the next keystream block is the encryption of this ciphertext block
      this.cfbRegister[this.cfbPos++] = this.decrypting ? in : out[i];
    }
    return out;
  }

  private String modeName() {
    switch (this.cipherMode) {
      case 2: return "ECB";
      case 3: return "OFB";
      case 4: return "CFB";
      case 5: return "CTS";
      case 6: return "CTR";
      default: return "CBC";
    }
  }

  private static String jceName(String n) {
    if (n.contains("3DES") || n.contains("DESEDE") || n.contains("TRIPLEDES")) return "DESede";
    if (n.startsWith("DES")) return "DES";
    if (n.contains("BLOWFISH")) return "Blowfish";
    if (n.contains("RC4") || n.contains("ARCFOUR")) return "RC4";
    if (n.contains("RC2")) return "RC2";
    if (n.contains("CHACHA")) return "ChaCha20";
    if (n.contains("CAST")) throw new IllegalArgumentException("Cipher not available: " + n);
    return "AES";
  }

  // ---------------------------------------------------------------- RSA

  /** Sets an RSA key (public, and private when the private parts are there). */
  void init(RsaKeyPacket key) throws Exception {
    setKey(key);
  }

  void setKey(RsaKeyPacket key) throws Exception {
    this.kind = KIND_RSA;
    KeyFactory kf = KeyFactory.getInstance("RSA");
    BigInteger n = new BigInteger(1, key.modulus);
    BigInteger e = key.publicExponent == null ? null : new BigInteger(1, key.publicExponent);
    this.publicKey = e == null ? null : kf.generatePublic(new RSAPublicKeySpec(n, e));
    this.privateKey = null;
    if (key.privateExponent != null && key.privateExponent.length > 0) {
      BigInteger d = new BigInteger(1, key.privateExponent);
      if (e != null && key.primeP != null && key.primeQ != null && key.primeP.length > 0 && key.primeQ.length > 0) {
        BigInteger p = new BigInteger(1, key.primeP), q = new BigInteger(1, key.primeQ);
        BigInteger dp = key.exponentP != null && key.exponentP.length > 0 ? new BigInteger(1, key.exponentP) : d.mod(p.subtract(BigInteger.ONE));
        BigInteger dq = key.exponentQ != null && key.exponentQ.length > 0 ? new BigInteger(1, key.exponentQ) : d.mod(q.subtract(BigInteger.ONE));
        BigInteger u = key.crtCoefficient != null && key.crtCoefficient.length > 0 ? new BigInteger(1, key.crtCoefficient) : q.modInverse(p);
        this.privateKey = kf.generatePrivate(new RSAPrivateCrtKeySpec(n, e, d, p, q, dp, dq, u));
      } else {
        this.privateKey = kf.generatePrivate(new RSAPrivateKeySpec(n, d));
      }
    }
  }

  void setPublicKey(RsaKeyPacket key) throws Exception {
    this.kind = KIND_RSA;
    this.publicKey = KeyFactory.getInstance("RSA").generatePublic(
        new RSAPublicKeySpec(new BigInteger(1, key.modulus), new BigInteger(1, key.publicExponent)));
  }

  /** RSA PKCS#1 v1.5 encryption with the public key. */
  byte[] encrypt(byte[] data) throws Exception {
    Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    c.init(Cipher.ENCRYPT_MODE, this.publicKey, random);
    return c.doFinal(data);
  }

  /** RSA PKCS#1 v1.5 decryption with the private key. */
  byte[] decrypt(byte[] data) throws Exception {
    Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    c.init(Cipher.DECRYPT_MODE, this.privateKey);
    return c.doFinal(data);
  }

  /** Checks a PKCS#1 v1.5 signature over an already computed hash. */
  boolean verify(byte[] signature, byte[] hash, String hashAlgorithm) {
    try {
      Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      c.init(Cipher.DECRYPT_MODE, this.publicKey);
      byte[] block = c.doFinal(signature);
      return MessageDigest.isEqual(block, digestInfo(hashAlgorithm, hash));
    } catch (Exception e) {
      return false;
    }
  }

  /** DER DigestInfo of a hash (what a PKCS#1 v1.5 signature holds). */
  static byte[] digestInfo(String hashAlgorithm, byte[] hash) {
    String a = hashAlgorithm.toUpperCase(Locale.ROOT).replace("-", "");
    String hex;
    switch (a) {
      case "MD5": hex = "3020300c06082a864886f70d020505000410"; break;
      case "SHA224": hex = "302d300d06096086480165030402040500041c"; break;
      case "SHA256": hex = "3031300d060960864801650304020105000420"; break;
      case "SHA384": hex = "3041300d060960864801650304020205000430"; break;
      case "SHA512": hex = "3051300d060960864801650304020305000440"; break;
      default: hex = "3021300906052b0e03021a05000414"; break;
    }
    byte[] prefix = new BigInteger(hex, 16).toByteArray();
    return concat(prefix, hash);
  }

  // ---------------------------------------------------------------- internals

  static MessageDigest newDigest(String algorithm) {
    String a = algorithm.toUpperCase(Locale.ROOT).replace("_", "-");
    if (a.startsWith("SHA3") && a.length() > 6) a = "SHA3-" + a.substring(4).replace("-", "");
    else if (a.startsWith("SHA") && !a.startsWith("SHA-") && a.length() > 3) a = "SHA-" + a.substring(3);
    if (a.equals("SHA-1") || a.equals("SHA")) a = "SHA-1";
    try {
      return MessageDigest.getInstance(a);
    } catch (Exception e) {
      throw new IllegalArgumentException("Unsupported digest algorithm: " + algorithm);
    }
  }

  static Mac newMac(String algorithm, byte[] key) throws Exception {
    String a = algorithm.toUpperCase(Locale.ROOT).replace("-", "").replace("_", "");
    if (a.startsWith("HMAC")) a = a.substring(4);
    String jce;
    if (a.startsWith("SHA3") && a.length() > 6) jce = "HmacSHA3-" + a.substring(4);
    else if (a.equals("SHA") || a.equals("SHA1")) jce = "HmacSHA1";
    else if (a.startsWith("SHA512")) jce = a.length() > 6 ? "HmacSHA512/" + a.substring(6) : "HmacSHA512";
    else jce = "Hmac" + a;
    Mac m = Mac.getInstance(jce);
    // an empty HMAC key is zero-padded to the block size, like a single zero byte
    m.init(new SecretKeySpec(key == null || key.length == 0 ? new byte[1] : key, jce));
    return m;
  }

  private static boolean isAvailable(String type, String name) {
    try {
      if (type.equals("Cipher")) Cipher.getInstance(name);
      else if (type.equals("KeyAgreement")) javax.crypto.KeyAgreement.getInstance(name);
      else java.security.Signature.getInstance(name);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  static byte[] unsigned(BigInteger v) {
    byte[] b = v.toByteArray();
    return b.length > 1 && b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
  }

  private static byte[] concat(byte[] a, byte[] b) {
    if (a == null) a = new byte[0];
    byte[] out = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, out, a.length, b.length);
    return out;
  }

  /** CCM (RFC 3610) over a block cipher in ECB mode. */
  private static final class Ccm {
    private final Cipher ecb;

    Ccm(Cipher ecb, byte[] key, String name) throws Exception {
      this.ecb = ecb;
      ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, name));
    }

    byte[] seal(byte[] nonce, byte[] aad, byte[] plain, int tagLen) throws Exception {
      byte[] tag = mac(nonce, aad, plain, tagLen);
      byte[] out = Arrays.copyOf(ctr(nonce, plain, 1), plain.length + tagLen);
      byte[] s0 = this.ecb.doFinal(counterBlock(nonce, 0));
      for (int i = 0; i < tagLen; i++) out[plain.length + i] = (byte) (tag[i] ^ s0[i]);
      return out;
    }

    byte[] open(byte[] nonce, byte[] aad, byte[] sealed, int tagLen) throws Exception {
      if (sealed.length < tagLen) throw new javax.crypto.AEADBadTagException("Data too short.");
      byte[] plain = ctr(nonce, Arrays.copyOf(sealed, sealed.length - tagLen), 1);
      byte[] tag = mac(nonce, aad, plain, tagLen);
      byte[] s0 = this.ecb.doFinal(counterBlock(nonce, 0));
      int diff = 0;
      for (int i = 0; i < tagLen; i++) diff |= (tag[i] ^ s0[i]) ^ sealed[sealed.length - tagLen + i];
      if (diff != 0) throw new javax.crypto.AEADBadTagException("Tag mismatch.");
      return plain;
    }

    private byte[] counterBlock(byte[] nonce, int counter) {
      byte[] b = new byte[16];
      int q = 15 - nonce.length;
      b[0] = (byte) (q - 1);
      System.arraycopy(nonce, 0, b, 1, nonce.length);
      for (int i = 15; i > nonce.length && counter != 0; i--, counter >>>= 8) b[i] = (byte) counter;
      return b;
    }

    private byte[] ctr(byte[] nonce, byte[] in, int start) throws Exception {
      byte[] out = new byte[in.length];
      for (int i = 0, c = start; i < in.length; i += 16, c++) {
        byte[] s = this.ecb.doFinal(counterBlock(nonce, c));
        for (int j = 0; j < 16 && i + j < in.length; j++) out[i + j] = (byte) (in[i + j] ^ s[j]);
      }
      return out;
    }

    private byte[] mac(byte[] nonce, byte[] aad, byte[] plain, int tagLen) throws Exception {
      int q = 15 - nonce.length;
      boolean hasAad = aad != null && aad.length > 0;
      byte[] b0 = new byte[16];
      b0[0] = (byte) ((hasAad ? 0x40 : 0) | (((tagLen - 2) / 2) << 3) | (q - 1));
      System.arraycopy(nonce, 0, b0, 1, nonce.length);
      for (int i = 15, len = plain.length; i > nonce.length; i--, len >>>= 8) b0[i] = (byte) len;
      java.io.ByteArrayOutputStream s = new java.io.ByteArrayOutputStream();
      s.write(b0);
      if (hasAad) {
        s.write(aad.length >>> 8);
        s.write(aad.length);
        s.write(aad);
        while (s.size() % 16 != 0) s.write(0);
      }
      s.write(plain);
      while (s.size() % 16 != 0) s.write(0);
      byte[] all = s.toByteArray();
      byte[] x = new byte[16];
      for (int i = 0; i < all.length; i += 16) {
        for (int j = 0; j < 16; j++) x[j] ^= all[i + j];
        x = this.ecb.doFinal(x);
      }
      return x;
    }
  }
}
