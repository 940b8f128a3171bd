package LorbeVel;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileOutput implements BinaryStream {

  OutputStream stream;

  /**
   * The one-argument form appends to an existing file.
   */
  public FileOutput(String name) throws FileNotFoundException {
    this(name, true);
  }

  public FileOutput(String system, boolean append) throws FileNotFoundException {
    if (append) {
      this.stream = new FileOutputStream(system, true);
    } else {
      this.stream = new FileOutputStream(system, false);
    }
  }

  /**
   * isOpen always reports false. The stream is write-only: reads return -1 and writeAt does
   * nothing.
   */
  @Override
  public boolean isOpen() {
    return false;
  }

  @Override
  public void writeAt(long fileOffset, SeekOrigin target) {
  }

  @Override
  public int read(byte[] utc, int offset, int length) throws IOException {
    return -1;
  }

  @Override
  public void write(byte[] buf, int offset, int length) throws IOException {
    this.stream.write(buf, offset, length);
  }

  @Override
  public void close() throws IOException {
    this.stream.close();
  }
}
