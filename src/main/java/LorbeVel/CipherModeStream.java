package LorbeVel;

class CipherModeStream extends BlockCipherMode2
{

  private int[] keySchedule = new int[120];

  private int blockSize2 = 16;

  private int rounds = 10;

  CipherModeStream(byte[] input, byte[] output, int i, int o, int blockSize, int y)
  {
    super(output, blockSize, blockSize, i, o, y);
    this.blockSize2 = blockSize;
    // expandKey fills keySchedule and returns the round count, which replaces the default of 10.
    this.rounds = BlockCipherCore.expandKey(input, blockSize, this.keySchedule, new int[120]);

    // This mode only ever encrypts, and it is ready to use as soon as it is constructed.
    this.encrypting = true;
    this.initialized = true;
  }

  @Override
  protected void encryptBlock()
    throws Exception
  {
    BlockCipherCore.processBlock(this.block, this.keySchedule, this.rounds, this.blockSize2);
  }
}
