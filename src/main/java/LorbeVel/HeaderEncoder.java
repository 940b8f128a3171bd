package LorbeVel;

/**
 * Writes the encoder's value through the writer and keeps the bytes in output.
 */
class HeaderEncoder
{
   public BlockHeader encoder = new BlockHeader() ;

   public byte[] output = ConfigurableProcessor.EMPTY_BYTES;

   public void encodeTo ( DerReader writer) {
      writer.begin() ;
      encoder.decode ( writer) ;
      // Bytes are taken before end is called on the writer.
      output = writer.getBytes() ;
      writer.end() ;
   }
}
