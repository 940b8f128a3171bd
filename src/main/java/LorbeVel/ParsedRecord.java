package LorbeVel;

import java.util.Vector;

/**
 * Decoded record; signature and extra hold the raw bytes of the inner body and the whole outer
 * sequence.
 */
class ParsedRecord
  {
  public byte[] signature = null;
  public ResponseData header = new ResponseData();
  public AlgorithmIdentifier trailer = new AlgorithmIdentifier();
  public byte[] payload = ConfigurableProcessor.DEFAULT_BYTES;
  public Vector<WritableBlock> entries = null;
  public byte[] extra = ConfigurableProcessor.DEFAULT_BYTES;
  public void readFrom(DerReader decoder)
    {
    // Marks are taken before entering, so getMarked later returns the encoded bytes from that
    // point on.
    decoder.mark();
    decoder.enterSequence();
    decoder.mark();
    header.decode(decoder);
    signature = decoder.getMarked();
    trailer.decode(decoder);
    payload = decoder.readBitString();
    // The [0]-tagged list of blocks is optional; entries stays null when it is absent.
    if (decoder.hasMore())
      {
      decoder.enterTagged(0xa0);
      entries = new Vector<WritableBlock>();
      decoder.enterSequence();
      while (decoder.hasMore())
        {
        WritableBlock block = new WritableBlock();
        block.readFrom(decoder);
        entries.add(block);
        }
      decoder.exitSequence();
      decoder.exitTagged();
      }
    decoder.exitSequence();
    extra = decoder.getMarked();
    }
  }
