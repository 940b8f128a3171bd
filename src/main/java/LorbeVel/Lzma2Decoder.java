package LorbeVel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.tukaani.xz.LZMA2InputStream;

/**
 * The 7z LZMA2 decoder (method 0x21) on the xz library; its one property byte gives the
 * dictionary size.
 */
class Lzma2Decoder extends CoderBase {
  private byte[] header;

  public Lzma2Decoder() {
    super(33L);
  }

  @Override
  public void setHeader(byte[] header) {
    this.header = header;
  }

  /** The dictionary size the property byte encodes (40 stands for 4 GiB - 1). */
  private int dictionarySize() {
    int p = (header == null || header.length == 0) ? 0 : header[0] & 0x3F;
    if (p > 40)
      throw new SshException("Unsupported LZMA2 dictionary size.");
    if (p == 40)
      return 0xFFFFFFFF;
    return (2 | (p & 1)) << (p / 2 + 11);
  }

  @Override
  public void initialize() throws SshException {
    try {
      InputStream in = new LZMA2InputStream(getInput(0).openStream(), dictionarySize());
      OutputStream out = getOutput(0).openStream();
      long limit = getOutput(0).getExpectedSize();
      byte[] buffer = new byte[65536];
      long done = 0;
      int n;
      while ((limit <= 0 || done < limit)
          && (n = in.read(buffer, 0, limit > 0 ? (int) Math.min(buffer.length, limit - done) : buffer.length)) > 0) {
        out.write(buffer, 0, n);
        done += n;
      }
    } catch (IOException e) {
      throw new SshException(e);
    }
  }
}
