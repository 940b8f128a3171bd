package LorbeVel;

/**
 * A driver for the compressor with the decode-style interface. Input is pushed into the
 * compressor, and output leaves through onOutput.
 */
class DeflateEncoder extends RangeCodecBase implements BoxRequestHook
{
  private int windowBits = 16;
  private CompressorCore deflater = null;
  private ArchiveCompressor sink = null; 
  
  public DeflateEncoder(int windowBits)
  {
    this.windowBits = windowBits;
    state = 0; // Set the initial state.
    rangeDecoder = new BitOutputBuffer();
    reset();
  } 

  @Override
  public int decode(byte[] out, int off, int len) throws SshException
  {
    try {
      switch (state) {
        case 0: // Starting
          // The first call only creates the compressor, using 4096 as the buffer size when len is
          // not positive, then falls through to the data step.
          state = 3; // skip the header
          deflater = new CompressorCore(null, windowBits, this, (len > 0) ? len : 4096);
          break;
        case 1: // Finish
          // Finishing before any data still creates a compressor, so an empty stream is finished
          // correctly.
          if (deflater == null)
            deflater = new CompressorCore(null, windowBits, this, len);
          deflater.finish();
          state = 2;
          return 0;
        case 2: // Trailer
          return 0;
        case 3: // Data
          break;
        default:
          return 0;
      } // end of switch (state)
      if (!isInputEnded()) { 
        int aByte;
        while ( (aByte = readByte()) != -1 ) {
          deflater.write( aByte );
        }
      }
      return 0; // This method does no decoding. Input is pushed into the encoder engine directly.
    } catch (Exception e){ throw new SshException(104, "Error encoding data."); }
  } // end of decode-block

  // ----------------------------------------------------------------------
  // Methods needed to send out 0 to n output data blocks.
  public void setSink(ArchiveCompressor sink)
  {
    this.sink = sink;
  }


  @Override
  public void onData(byte[] array, int offset, int nCopy)
  {
    if( sink != null )
    {
      try
      {
        sink.onData( array, offset, nCopy );
      }
      catch( Exception ex )
      {
        throw new RuntimeException( ex );
      }
    }
    // This counts output bytes, and it is counted even when there is no sink.
    totalIn += nCopy;
  }
  
}
