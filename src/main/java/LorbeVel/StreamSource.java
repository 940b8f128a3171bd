package LorbeVel;

import java.io.InputStream;

/**
 * Source of bytes that can be read in chunks or opened as an input stream.
 */
interface StreamSource extends ByteSource {
  /**
   * Reads atMost bytes into the provided buffer at the specified offset.
   */
  int read(byte[] buffer, int offset, int atMost);

  /**
   * Starting position of the stream within the underlying source
   */
  long getOffset();

  /**
   * Length of the stream, in bytes.
   */
  long getLength();

  /**
   * Opens a source stream for reading.
   */
  InputStream openStream();
}
