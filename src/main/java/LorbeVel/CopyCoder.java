package LorbeVel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The 7z copy coder (method 0): the input passes to the output unchanged.
 */
class CopyCoder extends CoderBase {
  public CopyCoder() {
    super(0L);
  }

  @Override
  public void initialize() throws SshException {
    InputStream in = getInput(0).openStream();
    OutputStream out = getOutput(0).openStream();
    byte[] buffer = new byte[65536];
    try {
      int n;
      while ((n = in.read(buffer, 0, buffer.length)) > 0)
        out.write(buffer, 0, n);
    } catch (IOException e) {
      throw new SshException(e);
    }
  }
}
