package LorbeVel;

public class Pbkdf2KeyDeriver
{
  private static final byte[] EMPTY = new byte[0];

  private String algorithm;
  private byte[] password;
  private byte[] salt;
  private int iterations;
  private int keyLength;

  private byte[] derivedKey;

  public Pbkdf2KeyDeriver()
  {
    this.algorithm = "HMACSHA1";
    this.password = EMPTY;
    this.salt = EMPTY;
  }

  public String getAlgorithm()
  {
    return this.algorithm;
  }

  public void setAlgorithm(String algorithm)
  {
    this.algorithm = algorithm;
  }

  public byte[] getPassword() {
    return this.password;
  }

  public void setPassword(byte[] password) {
    this.password = password;
  }

  public byte[] getSalt() {
    return this.salt;
  }

  public void setSalt(byte[] salt) {
    this.salt = salt;
  }

  public int getIterations() {
    return this.iterations;
  }

  public void setIterations(int iterations) {
    this.iterations = iterations;
  }

  public int getKeyLength() {
    return this.keyLength;
  }

  public void setKeyLength(int keyLength) {
    this.keyLength = keyLength;
  }

  public byte[] deriveKey()
    throws InvalidInputException
  {
    return derive(CryptoFactory.createMac(getAlgorithm()), 
      getPassword(), getSalt(), getIterations(), getKeyLength());
  }

  /**
   * Derives keyBits / 8 bytes by running PBKDF2 over as many MAC-sized blocks as needed, then
   * trimming the result. For example, 256 key bits with a 160-bit MAC gives 32 key bytes and 2
   * blocks (40 bytes), of which the first 32 are kept.
   */
  public byte[] derive(BytesBase mac, byte[] password, byte[] salt, int iterations, int keyBits) throws InvalidInputException
  {
    int keyBytes = keyBits / 8;
    int macBytes = CryptoFactory.getMacLength(mac) / 8;
    this.derivedKey = new byte[keyBytes];

    // PBKDF2 numbers its blocks with a 32-bit counter, so the key cannot be longer than (2^32 - 1)
    // MAC outputs.
    if (keyBytes > (Math.pow(2.0D, 32.0D) - 1.0D) * macBytes) {
      throw new SshException(200, "derived key too long");
    }

    // A null password or salt is treated as empty, so the MAC still runs over just the block
    // index.
    if (password == null) password = EMPTY;
    if (salt == null) salt = EMPTY;

    int blocks = blockCount(keyBytes, macBytes);
    byte[] output = new byte[blocks * macBytes];
    int offset = 0;

    for (int block = 0; block < blocks; block++) {
      computeBlock(mac, password, salt, iterations, block, output, offset);
      offset += macBytes;
    }

    CommonUtil.copyBytes(output, 0, this.derivedKey, 0, keyBytes);
    return this.derivedKey;
  }

  /**
   * Computes one PBKDF2 block: U1 = MAC(salt || INT(i)), Un = MAC(Un-1), and the block is U1 xor
   * U2 xor ... Un. Zero iterations leaves the block all zeros.
   */
  private static void computeBlock(BytesBase mac, byte[] password, byte[] salt, int iterations, int blockIndex, byte[] output, int offset) throws InvalidInputException
  {
    // Block numbers are 1-based in PBKDF2, while the caller's loop counts from zero.
    blockIndex++;

    byte[] saltAndIndex = new byte[salt.length + 4];
    CommonUtil.copyBytes(salt, 0, saltAndIndex, 0, salt.length);
    // The block index is appended big-endian, most significant byte first.
    saltAndIndex[(salt.length + 0)] = ((byte)((blockIndex & 0xFF000000) >> 24));
    saltAndIndex[(salt.length + 1)] = ((byte)((blockIndex & 0xFF0000) >> 16));
    saltAndIndex[(salt.length + 2)] = ((byte)((blockIndex & 0xFF00) >> 8));
    saltAndIndex[(salt.length + 3)] = ((byte)(blockIndex & 0xFF));

    int macBytes = CryptoFactory.getMacLength(mac) / 8;
    byte[] result = new byte[macBytes];

    byte[] u = saltAndIndex;
    for (int n = 0; n < iterations; n++) {
      // The MAC is reset and re-keyed with the password on every round, so no state carries over
      // from the previous round.
      mac.reset();
      CryptoFactory.initMac(mac, password);
      mac.update(u, 0, u.length);
      u = CryptoFactory.finishMac(mac);
      xorInto(result, u);
    }

    CommonUtil.copyBytes(result, 0, output, offset, result.length);
  }

  private static void xorInto(byte[] target, byte[] source) {
    for (int i = 0; i < target.length; i++)
      target[i] = ((byte)(target[i] ^ source[i]));
  }

  /**
   * Ceiling division: for example, 32 bytes in 20-byte blocks gives 1 + 1 = 2.
   */
  private int blockCount(int length, int blockSize)
  {
    return length / blockSize + (length % blockSize > 0 ? 1 : 0);
  }
}
