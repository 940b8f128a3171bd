package LorbeVel;

/**
 * Chunks are written as a header, a body, or an error code with its message.
 */
public interface ChunkWriter {

  void onHeader(byte[] header);
  void onBody(byte[] data);
  void onError(int error, String message);
}
