package LorbeVel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.tukaani.xz.DeltaOptions;
import org.tukaani.xz.FilterOptions;
import org.tukaani.xz.FinishableOutputStream;
import org.tukaani.xz.FinishableWrapperOutputStream;
import org.tukaani.xz.X86Options;

/**
 * The 7z filters on the xz library: delta (method 3; its property byte is the distance - 1) and
 * BCJ x86 (method 0x03030103). Encoding applies the filter, decoding removes it.
 */
class FilterCoder extends CoderBase {
  private final boolean encoder;
  private final long methodId;
  private byte[] header;

  public FilterCoder(boolean encoder, Item coder) {
    super(coder.id);
    this.encoder = encoder;
    this.methodId = coder.id;
  }

  @Override
  public void setHeader(byte[] header) {
    this.header = header;
  }

  @Override
  public boolean isFilter() {
    return true;
  }

  private FilterOptions options() throws IOException {
    if (methodId == 3L) {
      int distance = (header == null || header.length == 0) ? 1 : (header[0] & 0xFF) + 1;
      try {
        return new DeltaOptions(distance);
      } catch (org.tukaani.xz.UnsupportedOptionsException e) {
        throw new IOException(e.getMessage());
      }
    }
    return new X86Options();
  }

  @Override
  public void initialize() throws SshException {
    try {
      InputStream source = getInput(0).openStream();
      OutputStream target = getOutput(0).openStream();
      byte[] buffer = new byte[65536];
      int n;
      if (encoder) {
        FinishableOutputStream out = options().getOutputStream(new FinishableWrapperOutputStream(target));
        while ((n = source.read(buffer, 0, buffer.length)) > 0)
          out.write(buffer, 0, n);
        out.finish();
      } else {
        InputStream in = options().getInputStream(source);
        while ((n = in.read(buffer, 0, buffer.length)) > 0)
          target.write(buffer, 0, n);
      }
    } catch (IOException e) {
      throw new SshException(e);
    }
  }
}
