package LorbeVel;

/**
 * Chunks are written as a header, a body, or an error code with its message.
 */
public interface ChunkWriter {

  void writeHeader(byte[] header);
  void writeBody(byte[] data);
  void writeError(int error, String message);
}
