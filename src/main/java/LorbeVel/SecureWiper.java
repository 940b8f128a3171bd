package LorbeVel;

import java.security.SecureRandom;

/**
 * The SecureRandom is created lazily on first use.
 */
public class SecureWiper extends RandomSource
{
  private byte[] seed = null;
  private String algorithm = "";
  private boolean nonceAndIv = false;

  private SecureRandom random = null;

  public SecureWiper()
  {
    this(false, "", null);
  }

  /*
    Specify the algorithm to use and an optional seed for the
    random number generator.
  */
  public SecureWiper(boolean nonceAndIv, String algorithm, byte [] seed)
  {
    this.nonceAndIv = nonceAndIv;
    this.seed = seed;

    if (algorithm == null)
    {
      algorithm = "";
    }

    this.algorithm = algorithm;
  }

  /**
   * Populate the given bytes with random data.
   *
   * @param c the bytes to populate.
   */
  public void fillRandom(byte [] c)
  {
    // Creation is synchronized so concurrent first calls share one instance.
    synchronized(this)
    {
      if (random == null)
      {
        random = createRandom();
      }
    }
    random.nextBytes(c);
  }

  @Override
  public void process(byte [] c)
  {
    fillRandom(c);
  }

  /**
   * Fill the specified bytes with random non-zero data.
   *
   * @param c the bytes to fill.
   */
  @Override
  public void nextNonZeroBytes(byte [] c)
  {
    if (c == null || c.length == 0)
    {
      return;
    }

    // Randomize everything first.
    fillRandom(c);

    // Scan through the randomized bytes from the start and if we find a 0,
    // swap in a byte from the tail that is non zero.
    // The zeros collect at the end and are replaced afterwards.

    int pos = c.length - 1;

    // Zeros are compacted to the tail. Example: [5,0,7,0] becomes [5,7,0,0] with pos = 2, and then
    // positions 2..3 are refilled.
    for (int ii = 0; ii < c.length; ii++)
    {
      if (c[ii] == 0)
      {
        //always scan back only this far, since we expect to get here sooner each time
        while (pos > ii && c[pos] == 0)
        {
          --pos;
        }

        if (pos <= ii)
        {
          //if we've run into the beginning we're done
          break;
        }
        else
        {
          //swap current and pos
          c[ii] = c[pos];
          c[pos] = 0;
        }
      }
    }

    // pos never moved and the last byte is non-zero, so there was no zero anywhere.
    if (pos == c.length - 1 && c[pos] != 0)
    {
      //our pos never moved and the last byte is non zero, so there were no 0's
      return;
    }

    //everything from our pos on is 0, replace it with fresh non-zero bytes
    byte [] zeroMask = new byte [c.length - pos];
    // Recurses until the replacement bytes contain no zero.
    nextNonZeroBytes(zeroMask);

    System.arraycopy(zeroMask, 0, c, pos, zeroMask.length);
  }

  private SecureRandom createRandom()
  {
    SecureRandom newRandom = null;

    try
    {
      // The BCFIPS provider is used with the NONCEANDIV or DEFAULT algorithm.
      if (algorithm.equals("BCFIPS"))
      {
        if (nonceAndIv)
        {
          newRandom = SecureRandom.getInstance("NONCEANDIV", "BCFIPS");
        }
        else
        {
          newRandom = SecureRandom.getInstance("DEFAULT", "BCFIPS");
        }
      }
      else
      {
        if (algorithm.length() > 0)
        {
          // Create the specified algorithm.
          String [] tryToGetRandoms = {algorithm, "NativePRNGNonBlocking", "Windows-PRNG", "SHA1PRNG"};

          for (int ii = 0; ii < tryToGetRandoms.length; ii++)
          {
            try
            {
              newRandom = SecureRandom.getInstance(tryToGetRandoms[ii]);
              break;
            }
            catch (Exception ex)
            {
              if (ii == tryToGetRandoms.length - 1)
              {
                throw new SshException(ex);
              }
            }
          }
        }
        else
        {
          // Just use the default SecureRandom for this VM.
          newRandom = new SecureRandom();
        }
      }

      if (newRandom == null)
      {
        throw new SshException("Cannot create SecureRandom.");
      }

      // On SecureRandom, setSeed adds to the existing seed rather than replacing it.
      if (seed != null && seed.length > 0)
      {
        newRandom.setSeed(seed);
      }

      return newRandom;
    }
    catch (Exception x)
    {
      throw new SshException(x);
    }
  }
}
