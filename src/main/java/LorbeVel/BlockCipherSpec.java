package LorbeVel;

public class BlockCipherSpec extends BaseTask {
  public BlockCipherSpec() {
    // Key sizes run in 1-bit steps up to 448, with a minimum of 32 only when short keys are
    // allowed and 112 otherwise; the block is fixed at 64 bits.
    keySizeRanges = new SizeRange[] {new SizeRange(FormatUtil.shortKeysAllowed ? 32 : 112, 448, 1)};
    blockSizeRanges = new SizeRange[] {new SizeRange(64, 64, 0)};

    blockSize = 64;
    ivSize = 64;
    keySize = 128;
    rounds = 1;
    counter = 1;
  }

  @Override
  public ByteTransform newDecryptor(byte[] key, byte[] iv) throws InvalidInputException {
    return new CipherDecryptor(key, iv, rounds, counter, ivSize);
  }

  @Override
  public ByteTransform newEncryptor(byte[] key, byte[] iv) throws InvalidInputException {
    return new CipherEncryptor(key, iv, rounds, counter, ivSize);
  }

  @Override
  public void initKey() throws InvalidInputException {
    // Sizes are in bits, so 128 becomes 16 random bytes.
    setKey(CryptoFactory.randomBytes((keySize / 8)));
  }

  @Override
  public void initIv() throws InvalidInputException {
    // The IV is sized from blockSize, 64 bits giving 8 bytes.
    setIv(CryptoFactory.randomBytes((blockSize / 8)));
  }

  @Override
  public void setKey(byte[] key) throws InvalidInputException {
    super.setKey(key);
  }
}
