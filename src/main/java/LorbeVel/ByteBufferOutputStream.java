package LorbeVel;

import java.io.IOException;
import java.io.OutputStream;

class ByteBufferOutputStream
  extends OutputStream
{
  private ByteBuilder buffer = new ByteBuilder();
  private boolean closed = false;
  
  @Override
  public void write(int b)
    throws IOException
  {
    if (this.closed) {
      throw new IOException("Output stream was already closed.");
    }
    // Only the low 8 bits of the int are kept, as OutputStream requires.
    this.buffer.appendByte((byte)(b & 0xFF));
  }
  
  @Override
  public void write(byte[] b, int index, int length)
    throws IOException
  {
    if (this.closed) {
      throw new IOException("Output stream was already closed.");
    }
    this.buffer.appendBytes(b, index, length);
  }
  
  @Override
  public void close()
    throws IOException
  {
    // After close further writes throw IOException, but toByteArray still works.
    this.closed = true;
  }
  
  public byte[] toByteArray()
  {
    // Reading drains the buffer, so a second call returns only bytes written since.
    byte[] buff = this.buffer.toByteArray();
    this.buffer.clear();
    return buff;
  }
}
