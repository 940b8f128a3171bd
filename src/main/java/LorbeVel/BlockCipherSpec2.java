package LorbeVel;

public class BlockCipherSpec2 extends BaseTask {

  public BlockCipherSpec2() {
    // The key must be exactly 128 bits. Block sizes run from 64 bits upward in steps of 32.
    keySizeRanges = new SizeRange[] {new SizeRange(128, 128, 0)};
    blockSizeRanges = new SizeRange[] {new SizeRange(64, 2147483615, 32)};
    blockSize = 64;
    ivSize = 64;
    keySize = 128;
    rounds = 1;
    counter = 1;

  }

  @Override
  public void initKey() throws InvalidInputException {
    // The sizes are in bits, so they are divided by 8 to get bytes. Example: a 128-bit key is 16
    // random bytes.
    setKey(CryptoFactory.randomBytes(keySize / 8));
  }

  @Override
  public void initIv() throws InvalidInputException {
    // The IV length follows the block size, not ivSize: 64 bits gives 8 bytes.
    setIv(CryptoFactory.randomBytes(blockSize /8));
  }

  @Override
  public ByteTransform newDecryptor(byte[] key, byte[] iv) throws InvalidInputException {
    return new CipherBlockEngine(key, iv, rounds, counter, blockSize / 8, ivSize);
  }

  @Override
  public ByteTransform newEncryptor(byte[] key, byte[] iv) throws InvalidInputException {
    return new CipherBlockEncryptEngine(key, iv, rounds, counter, blockSize / 8,ivSize);
  }
}
