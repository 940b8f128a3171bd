package LorbeVel;

import java.io.OutputStream;

/**
 * Target of a 7z coder's output (CoderBase.setOutput): written through a stream or chunk by chunk,
 * with the size it is expected to reach (0 or less: unknown) and the size written so far.
 */
interface StreamTarget {
  /**
   * Opens the stream the coder writes to.
   */
  OutputStream openStream();

  /**
   * The same as openStream.
   */
  default OutputStream getStream() {
    return openStream();
  }

  /**
   * Writes length bytes of data from offset.
   */
  void write(byte[] data, int offset, int length);

  /**
   * The size the output should reach, in bytes; 0 or less when unknown.
   */
  long getExpectedSize();

  /**
   * The number of bytes written so far.
   */
  long getSize();
}
