package LorbeVel;

class KeyedBlockCipher extends BlockCipherMode2 {
  /**
   * 32 round-key words, filled from the key text when the cipher is built.
   */
  private int[] roundKeys = new int[32];

  KeyedBlockCipher(byte[] keyText, byte[] key, int opcode, int padMode, int segmentBits) {
    // Block size 8 and 8 passed to the base mode.
    super(key, 8, 8, opcode, padMode, segmentBits);

    KeyExpansion.expandKey(keyText, 0, this.roundKeys);

    this.keyed = true;
    this.ready = true;
  }

  @Override
  protected void encryptBlock() throws Exception {
    // Runs the block through DES with the round keys, in place.
    KeyExpansion.expandKey(this.block, this.roundKeys);
  }
}
