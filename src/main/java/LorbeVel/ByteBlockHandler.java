package LorbeVel;

/**
 * Receives a slice of data starting at offset and spanning length bytes.
 */
public interface ByteBlockHandler {
   public void handleBlock(byte[] data,int offset,int length) throws Exception;
   }
