package LorbeVel;

/**
 * Sets up the block cipher for decryption with 8-byte blocks and an 8-byte IV; rounds comes from
 * the key schedule, not the default of 16.
 */
class BlockDecryptor extends BlockCipherMode2
{
  private int[] keySchedule = new int[16];
  private byte[] keyBytes = new byte[16];
  private int rounds = 16;

  BlockDecryptor(byte[] key, byte[] iv, int cipherMode, int paddingMode, int feedbackSize)
  {
    super(iv, 8, 8, cipherMode, paddingMode, feedbackSize);
    this.rounds = BlockCipherCore.scheduleKey(key, this.keySchedule, this.keyBytes);
    this.decrypting = true;
    this.keyed = true;
  }

  @Override
  protected void encryptBlock()
    throws Exception
  {
    // The decrypting flag set in the constructor decides the direction, even though the hook is
    // called encryptBlock.
    BlockCipherCore.processBlock(this.block, this.keySchedule, this.keyBytes, this.rounds, this.decrypting);
  }
}
