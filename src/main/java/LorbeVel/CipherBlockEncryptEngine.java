package LorbeVel;

/**
 * The XXTEA encryptor of BlockCipherSpec2, the counterpart of CipherBlockEngine.
 */
class CipherBlockEncryptEngine extends BlockCipherMode2 {
  private int[] keyWords = new int[4];

  CipherBlockEncryptEngine(byte[] key, byte[] iv, int mode, int padding, int length, int feedbackSize) {
    super(iv, length, length, mode, padding, feedbackSize);
    XxteaCipher.loadKey(key, this.keyWords);
    this.keyed = true;
    this.ready = true;
  }

  @Override
  protected void encryptBlock() throws Exception {
    XxteaCipher.encrypt(this.block, this.keyWords);
  }
}
