package LorbeVel;

/**
 * The DES decryptor of DesAlgorithm, the counterpart of KeyedBlockCipher: the block modes use the
 * reversed (decryption) schedule, CFB, OFB and CTR the encryption schedule for their keystream.
 */
class KeyedBlockDecipher extends BlockCipherMode2 {
  private int[] roundKeys = new int[32];

  KeyedBlockDecipher(byte[] keyText, byte[] iv, int mode, int padding, int feedbackSize) {
    super(iv, 8, 8, mode, padding, feedbackSize);
    KeyExpansion.expandKey(keyText, 0, this.roundKeys);
    if (this.mode != 3 && this.mode != 4 && this.mode != 6) {
      KeyExpansion.reverse(this.roundKeys);
    }
    this.decrypting = true;
    this.encrypting = false;
    this.keyed = true;
    this.ready = true;
  }

  @Override
  protected void encryptBlock() throws Exception {
    KeyExpansion.expandKey(this.block, this.roundKeys);
  }
}
