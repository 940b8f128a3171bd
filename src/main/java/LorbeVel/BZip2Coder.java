package LorbeVel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * The 7z BZip2 coder (method 0x040202) on Apache Commons Compress: compresses when encoding,
 * decompresses otherwise.
 */
class BZip2Coder extends CoderBase {
  private final boolean encoder;

  public BZip2Coder(boolean encoder) {
    super(0x40202L);
    this.encoder = encoder;
  }

  @Override
  public void initialize() throws SshException {
    try {
      InputStream in = getInput(0).openStream();
      OutputStream target = getOutput(0).openStream();
      if (encoder) {
        BZip2CompressorOutputStream out = new BZip2CompressorOutputStream(new UnclosedOutput(target));
        copy(in, out);
        out.finish();
      } else {
        copy(new BZip2CompressorInputStream(in, true), target);
      }
    } catch (IOException e) {
      throw new SshException(e);
    }
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[65536];
    int n;
    while ((n = in.read(buffer, 0, buffer.length)) > 0)
      out.write(buffer, 0, n);
  }

  /** Keeps the coder's target open when the compressor is finished. */
  private static final class UnclosedOutput extends java.io.FilterOutputStream {
    UnclosedOutput(OutputStream out) {
      super(out);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
      flush();
    }
  }
}
