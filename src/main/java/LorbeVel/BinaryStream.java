package LorbeVel;

import java.io.IOException;

/**
 * Provides a streaming mechanism for reading binary data
 */
public interface BinaryStream extends java.io.Closeable {

  /**
   * Check whether the stream is open
   * @return true if the stream is open
   */
  boolean isOpen();

  /**
   * Writes the stream to the given target.
   * @param pos the position
   * @param target the target to write to
   */
  void writeAt(long pos, SeekOrigin target) throws IOException;

  /**
   * Reads the given data into a buffer.
   * @param buffer the buffer
   * @param offset the starting offset within the buffer
   * @param size the size to read
   * @return the number of bytes read
   */
  int read(byte[] buffer, int offset, int size) throws IOException;

  /**
   * Writes the given data into the stream.
   * @param buffer the buffer
   * @param offset the starting offset within the buffer
   * @param size the size to write
   */
  void write(byte[] buffer, int offset, int size) throws IOException;

  /**
   * Closes the stream
   * @throws IOException if an exception occurs
   */
  @Override
  void close() throws IOException;
}
