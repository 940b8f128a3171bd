package LorbeVel;

/**
* Implements the block cipher mode operations on top of a single-block transform supplied by subclasses.
*/
abstract class BlockCipherMode extends CipherModeBase
{
  /** Set by subclasses once their key is set up. */
  protected boolean initialized = false;
  protected boolean keyReady = false;
  protected boolean blockReady = false;
  protected boolean supportsEncrypt = false;
  protected boolean supportsDecrypt = false;

  /**
   * Empty: this mode takes no init vector, authentication data or tag, so the call changes
   * nothing.
   */
  public void setInitVector(byte initVector[], byte authenticationData[], byte tag[], int tagLength) throws InvalidPaddingException
  {
  }

  /**
  * Creates the mode; all arguments are passed on to the base class.
  * @param key the key used for the mode
  * @param mode the block cipher mode being implemented
  * @param padding the padding mode for the cipher
  */
  protected BlockCipherMode(byte key[], int mode, int padding, int inputBlockSize, int outputBlockSize, int keySize)
  {
    super(key, mode, padding, inputBlockSize, outputBlockSize, keySize);
  }

  @Override
  public byte[] transform(byte input[], int offset, int len) throws Exception
  {
    // Rejects ranges past the array end; a negative offset or len is not checked here.
    if (offset + len > input.length)
    {
      throw new Exception("Offset and length combination goes beyond bounds of array.");
    }

    // Once finished, input goes straight through processStream as one unit of len bytes with no
    // padding check or removal.
    if (finished)
    {
      byte[] temp = new byte[len];
      processStream(input, offset, len, temp, 0);
      return temp;
    }

    // Mode 5 is ciphertext stealing and returns early, bypassing the block-multiple check and
    // padding removal.
    if (mode == 5) return processLast(input, offset, len);

    // Only mode 3, and modes 4 and 6 with padding 1, accept input that is not a whole number of
    // blocks.
    boolean paddingCheck = true;

    if (mode == 3)
    {
      paddingCheck = false;
    }
    else if (mode == 4 && padding == 1)
    {
      paddingCheck = false;
    }
    else if (mode == 6 && padding == 1)
    {
      paddingCheck = false;
    }

    if (paddingCheck && len % blockSize != 0)
    {
      throw new Exception("Length must be a multiple of InputBlockSize.");
    }

    byte[] output = new byte[len];

    // The output has the same length as the input; padding is stripped from it afterwards.
    processBlocks(input, offset, len, output, 0);

    // Mode 3 output is returned with no padding removed.
    if (mode != 3)
    {
      int numpad = 0;

      switch (padding)
      {
      case 2:
      case 4:
      case 5:
        // the last byte holds the padding length
        numpad = (output[output.length - 1]);
        break;
      case 3:
        // strip trailing zero bytes
        while (output.length > numpad && output[output.length - (1 + numpad)] == 0)
        {
          numpad++;
        }
        break;
      }

      // A count past the output length cannot come from valid padding, which usually means a wrong
      // key.
      if (numpad < 0 || numpad > output.length)
      {
        throw new InvalidPaddingException("Invalid padding. This may be an indication that the key is incorrect.");
      }

      if (numpad > 0)
      {
        byte[] temp = new byte[output.length - numpad];
        System.arraycopy(output, 0, temp, 0, temp.length);
        output = temp;
      }
    }
    return output;
  }

  protected abstract void encryptBlock() throws Exception;

  @Override
  public int transformBlock(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception
  {
    return transformStream(input, inOff, len, output, outOff);
  }

  /**
   * The mode processing of transformBlock; subclasses that run a whole cipher themselves take over
   * here.
   */
  public int transformStream(byte[] input, int inOff, int len, byte[] output, int outOff) throws Exception
  {
    return super.transformBlock(input, inOff, len, output, outOff);
  }

  @Override
  protected void processEcb(byte[] input, int offset, int len, byte[] output, int out) throws Exception
  {
    // Assumes len is a multiple of blockSize; iv serves as the in-place block buffer for
    // encryptBlock.
    while (len > 0)
    {
      System.arraycopy(input, offset, iv, 0, blockSize);
      offset += blockSize;
      encryptBlock();
      System.arraycopy(iv, 0, output, out, blockSize);
      out += blockSize;
      len -= blockSize;
    }
  }

  @Override
  protected void processCbc(byte[] input, int offset, int len, byte[] output, int out) throws Exception
  {
    // key holds the previous ciphertext block: each transformed block is XORed with it, then it is
    // replaced by the current input block to chain into the next one.
    while (len > 0)
    {
      System.arraycopy(input, offset, iv, 0, blockSize);

      encryptBlock();

      for (int i = 0; i < blockSize; i++)
      {
        iv[i] ^= key[i];
        key[i] = input[offset++];
      }
      System.arraycopy(iv, 0, output, out, blockSize);
      out += blockSize;
      len -= blockSize;
    }
  }

  @Override
  protected void processCfb(byte[] input, int offset, int len, byte[] output, int out) throws Exception
  {
    // key carries the feedback register between calls and is copied back at the end, so a stream
    // can be split across calls.
    System.arraycopy(key, 0, iv, 0, blockSize);
    while (len > 0)
    {
      encryptBlock();
      // The last pass may cover a partial block, so any len works.
      int block = Math.min(len, blockSize);
      for (int i = 0; i < block; i++)
      {
        output[out++] = (byte)((iv[i]) ^ input[offset++]);
        len--;
      }
    }
    System.arraycopy(iv, 0, key, 0, blockSize);
  }

  @Override
  protected void processCfb8(byte[] input, int offset, int len, byte[] output, int out) throws Exception
  {
    System.arraycopy(key, 0, iv, 0, blockSize);

    // aiv keeps the register before encryption so it can be shifted left by one byte after each
    // output byte.
    byte aiv[] = new byte[blockSize];
    while (len > 0)
    {
      System.arraycopy(iv, 0, aiv, 0, blockSize);
      encryptBlock();
      output[out++] = (byte)((iv[0]) ^ input[offset++]);
      --len;
      // The register is shifted left by one byte and the output byte fed into its last slot; this
      // order must hold because the arraycopy below overwrites positions 0 to blockSize-2 only.
      iv[blockSize - 1] = iv[0];
      System.arraycopy(aiv, 1, iv, 0, blockSize - 1);
    }
    System.arraycopy(iv, 0, key, 0, blockSize);
  }

  @Override
  protected void processOfb8(byte[] input, int offset, int len, byte[] output, int out) throws Exception
  {
    System.arraycopy(key, 0, iv, 0, blockSize);

    byte aiv[] = new byte[blockSize];
    while (len > 0)
    {
      System.arraycopy(iv, 0, aiv, 0, blockSize);
      encryptBlock();
      byte b = (byte)((iv[0]) ^ input[offset]);
      // Decryption feeds back the ciphertext byte, not the plaintext, so it is saved before the
      // output is written.
      iv[blockSize - 1] = input[offset++];

      output[out++] = b;

      len--;

      System.arraycopy(aiv, 1, iv, 0, blockSize - 1);
    }

    System.arraycopy(iv, 0, key, 0, blockSize);
  }

  @Override
  protected void processOfb(byte[] input, int offset, int len, byte[] output, int out) throws Exception
  {
    System.arraycopy(key, 0, iv, 0, blockSize);
    while (len > 0)
    {
      encryptBlock();
      int block = Math.min(len, blockSize);
      for (int i = 0; i < block; i++)
      {
        byte b = (byte)((iv[i]) ^ input[offset]);
        // The ciphertext byte replaces the keystream byte so the register holds ciphertext for the
        // next block.
        iv[i] = input[offset++];
        output[out++] = b;
        len--;
      }
    }
    System.arraycopy(iv, 0, key, 0, blockSize);
  }

  @Override
  protected void processStream(byte[] input, int offset, int len, byte[] output, int out) throws Exception
  {
    // iv is resized to len, so this handles a single unit of any length rather than whole blocks.
    if (iv == null || iv.length != len)
    {
      iv = new byte[len];
    }
    System.arraycopy(input, offset, iv, 0, len);

    encryptBlock();

    System.arraycopy(iv, 0, output, out, len);
  }

  @Override
  protected byte[] processLast(byte dataIn[], int offset, int len) throws Exception
  {
    // operation should be performed as CBC mode first, and then output last two blocks swapped.
    byte[] intro = new byte[len + bufferCount];
    // Full blocks are processed, and the tail stays in buffer with bufferCount bytes; the copies
    // below assume bufferCount is from blockSize+1 to 2*blockSize.
    int got = processBuffered(dataIn, offset, len, intro, 0);

    if (bufferCount <= blockSize) throw new Exception("CTS require the cipher text to be longer than one block.");

    byte[] originalKey = new byte[blockSize];
    // key is used as the chaining value in processCbc, so it is saved and restored around the
    // first stolen-block step.
    System.arraycopy(key, 0, originalKey, 0, blockSize);

    // Example with blockSize 16 and bufferCount 20: the 4 tail bytes go into key[0..3], and
    // key[4..15] are zeroed below.
    System.arraycopy(buffer, blockSize, key, 0, bufferCount - blockSize);

    // pad the key out with zeroes.
    for (int x = bufferCount - blockSize; x < blockSize; x++) key[x] = 0;

    // get the first block of the cipher text, and put it in the second block of the output.
    byte[] xored = new byte[blockSize];
    processCbc(buffer, 0, blockSize, xored, 0);

    System.arraycopy(originalKey, 0, key, 0, blockSize);

    byte[] cyphered = new byte[blockSize];
    System.arraycopy(buffer, blockSize, cyphered, 0, bufferCount - blockSize);
    // Fills the short final block with the last 2*blockSize-bufferCount bytes stolen from the
    // first result, 12 in the example above.
    System.arraycopy(xored, bufferCount - blockSize, cyphered, bufferCount - blockSize, 2 * blockSize - bufferCount);
    byte[] fin = new byte[blockSize];
    processCbc(cyphered, 0, blockSize, fin, 0);

    // The result holds the processed full blocks, then the full final block, then the shortened
    // block of bufferCount-blockSize bytes.
    byte[] ret = new byte[got + bufferCount];
    System.arraycopy(intro, 0, ret, 0, got);
    System.arraycopy(fin, 0, ret, got, fin.length);
    System.arraycopy(xored, 0, ret, got + fin.length, bufferCount - blockSize);
    return ret;
  }

  @Override
  protected void processCts(byte[] input, int offset, int len, byte[] output, int out) throws Exception
  {
    while (len > 0)
    {
      System.arraycopy(key, 0, iv, 0, blockSize);
      encryptBlock();
      // This local shadows the field and is trimmed to what remains for the final partial block.
      int blockSize = this.blockSize;
      if (len < this.blockSize) blockSize = len;

      for (int i = 0; i < blockSize; i++)
      {
        output[out++] = (byte)((iv[i]) ^ input[offset++]);
      }
      len -= blockSize;
      // key acts as the counter; it is advanced after every block, so the same key is never used
      // for two blocks.
      incrementCounter(key);
    }
  }
}
