package LorbeVel;

/**
 * Runs as a stream cipher: no padding, in-place update, with encryption applied to each block by
 * the ChaCha20 keystream.
 */
class KeyedCipherEngine extends BlockCipherMode2 {
  private ChaCha20 engine = new ChaCha20();

  KeyedCipherEngine(byte[] key, byte[] iv, int keySize, int blockSize_, long rounds, int counter) {
    super(iv, 64, 64, keySize, blockSize_, 64);

    engine.init(key, iv, rounds, counter);
    streamMode = true;
    noPadding = true;
    inPlace = true;
  }

  /** As above, with 8, 12 or 20 ChaCha rounds per block. */
  KeyedCipherEngine(byte[] key, byte[] iv, int keySize, int blockSize_, long counter, int rounds, int counterMode) {
    this(key, iv, keySize, blockSize_, counter, counterMode);
    engine.init(key, iv, counter, rounds, counterMode);
  }

  @Override
  protected void encryptBlock() throws Exception {
    engine.update(block);
  }
}
