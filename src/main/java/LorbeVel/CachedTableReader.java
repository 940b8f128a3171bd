package LorbeVel;

/**
 * Block cipher mode backed by a table decoder.
 */
class CachedTableReader extends BlockCipherMode2
{
  private ChaCha20 decoder;

  /**
   * Sets up the decoder and marks the cipher state as initialized.
   */
  CachedTableReader(byte[] key, byte[] iv, int len1, int len2, long number, int start, int end) throws InvalidPaddingException
  {
    // The block size, and the other values, are fixed at 64 for this mode.
    super(iv, 64, 64, len1, len2, 64);

    this.decoder = new ChaCha20();
    this.decoder.init(key, iv, number, start, end);

    // State flags are set directly because the decoder is fully initialized here, not through the
    // parent's own setup.
    this.finished = true;
    this.keyed = true;
    this.ivSet = true;
  }

  /** {@inheritDoc} */
  @Override()
  protected void encryptBlock() throws Exception
  {
      // Each block is produced by decoding the current iv buffer in place.
      decoder.process(iv);
  }
}
