package LorbeVel;

/**
 * Mutable holder whose fields start empty or zero rather than null.
 */
class TransferState2 {
      public String key="";
      public ParseState2 headers= new ParseState2();
      public byte[] body=ByteConstants.EMPTY_BYTES;
      public long length=0;
      public String contentType="";
      public int status=0;
      public byte[] checksum=ByteConstants.EMPTY_BYTES;
      public long offset=0;
      public byte[] digest=ByteConstants.EMPTY_BYTES;
}
