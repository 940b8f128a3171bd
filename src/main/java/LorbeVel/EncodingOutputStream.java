package LorbeVel;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

/**
 * A raw deflate stream with no header or trailer. Compressed output comes back through onData and
 * is passed to the sink stream.
 */
class EncodingOutputStream extends CompressedOutputStream implements ArchiveCompressor
{
  public EncodingOutputStream(OutputStream stream, int windowBits, ArchiveCompressor sink) throws IOException 
  {
    this.sink = new SinkStream(stream, sink);
    DeflateEncoder impl = new DeflateEncoder(windowBits);
    // The encoder calls back into this stream, so the hook must be set before the writer wraps it.
    impl.setSink(this); 
    encoder = new DeflatingWriter(this.sink, impl);
    initialized = true;
  }
  
  @Override
  protected void writeHeader() throws IOException
  {
    // No header is written.
  }
  @Override
  public void write(byte[] b, int off,  int len) throws IOException
  {
    encoder.write(b, off, len);
  }
  @Override
  protected void writeTrailer() throws IOException
  {
    // No trailer is written.
  }
  
  @Override
  public void onData(byte[] b, int off, int len)
  {
    try {
      // Write failures are rethrown unchecked, since this callback cannot declare IOException,
      // so an I/O error on the sink still reaches the caller of write.
      encoder.encryptAndWrite(Arrays.copyOfRange(b, off, off + len), len);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }
  
}
