package LorbeVel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Quoted-printable encoder. Reading from this stream returns encoded bytes.
 */
public class QuotedPrintableInputStream extends InputStream {

  private static final byte[] HEX_DIGITS = new byte[]{
	  (byte)'0', (byte)'1', (byte)'2', (byte)'3', (byte)'4',
	  (byte)'5', (byte)'6', (byte)'7', (byte)'8', (byte)'9',
	  (byte)'A', (byte)'B', (byte)'C', (byte)'D', (byte)'E', (byte)'F'};

  private byte[] buffer = new byte[16384];

  private int readPos = 0, available = 0;

  private int pendingByte = -1;

  private InputStream source = null;

  private byte[] lineBuffer = new byte[128];

  private int lineLength = 0;

  public QuotedPrintableInputStream(InputStream in){
    source = in;
  }

  @Override
  public int read(byte[] dest, int offset, int length) throws IOException
  {
    if(available == 0)
    {
      readPos = 0;

      fillBuffer();

      if(available == 0)
        return -1;
    }

    int count = available > length ? length: available;

    System.arraycopy(buffer, readPos, dest, offset, count);

    readPos += count;

    available -= count;

    return count;
  }

  @Override
  public int read(byte[] dest) throws IOException
  {
    return read(dest, 0, dest.length);
  }

  @Override
  public int read() throws IOException{
    if(available == 0){
      readPos = 0;

      fillBuffer();

      if(available == 0)
        return -1;
    }

    available--;

    return (buffer[readPos++]) & 255;
  }

  @Override
  public void close() throws IOException{
    source.close();
  }

  /**
   * Copies the pending line into buffer and ends it with CRLF. A line over 76 bytes is split near
   * column 75 with a soft break "=". The split moves back to an "=" escape inside the last bytes
   * so an escape is not cut.
   */
  private void flushLine() throws IOException{
    int lineMax = 75;

    if(lineLength > 76)
    {
      // find where to split the line

      for(int n = lineMax - 2; n < lineMax; n++)
      {
        if(lineBuffer[n] == (byte)'=')
        {
          lineMax = n;
          break;
        }
      }

      System.arraycopy(lineBuffer, 0, buffer, available, lineMax);
      available += lineMax;

      lineLength -= lineMax;

      // Soft break: this "=" ends the first part and the rest stays in lineBuffer.
      buffer[available++] = (byte)'=';

      System.arraycopy(lineBuffer, lineMax, lineBuffer, 0, lineLength);
    }
    else if(lineLength > 0)
    {
      System.arraycopy(lineBuffer, 0, buffer, available, lineLength);
      available += lineLength;
      lineLength = 0;

      byte b = buffer[available - 1];

      // Trailing whitespace before a line break is escaped as "=XX", for example a space becomes
      // "=20".
      if(b == (byte)' ' || b == (byte)'\t'){
        // encode it

        buffer[available - 1] = (byte)'=';

        buffer[available++] = HEX_DIGITS[(b >> 4) & 0xF];
        buffer[available++] = HEX_DIGITS[b & 0xF];
      }
    }

    buffer[available++] = (byte)'\r';
    buffer[available++] = (byte)'\n';
  }

  /**
   * Encodes input until buffer is 100 bytes short of its 16384 size. The next input byte is kept
   * in pendingByte for the following call.
   */
  private void fillBuffer() throws IOException{
    int b1 = -1, b2 = -1;

    if(pendingByte == -1)
      b1 = source.read();
    else
    {
      b1 = pendingByte;
      pendingByte = -1;
    }

    while(b1 != -1)
    {
      // Only CRLF counts as a line break. A lone CR is read past and the byte after it is handled
      // next through b2.
      if(b1 == '\r' && (b2 = source.read()) == '\n'){
        flushLine();

        b2 = -1;
        b1 = source.read();

        if(available > 16384 - 100)
        {
          // push the byte back and return

          pendingByte = b1;

          break;
        }
      }
      else
      {
        // Printable ASCII except "=" (61), plus tab, passes through; every other byte becomes
        // "=XX".
        if((b1 >= 32 && b1 <= 60) || (b1 >= 62 && b1 <= 126) || b1 == 9)
          lineBuffer[lineLength++] = (byte)b1;
        else
        {
          lineBuffer[lineLength++] = (byte)'=';
          lineBuffer[lineLength++] = HEX_DIGITS[(b1 >> 4) & 0xF];
          lineBuffer[lineLength++] = HEX_DIGITS[b1 & 0xF];
        }

        if(lineLength > 76)
          flushLine();

        if(b2 == -1)
          b1 = source.read();
        else
        {
          b1 = b2;
          b2 = -1;
        }

        if(available > 16384 - 100)
        {
          // push the byte back and return

          pendingByte = b1;

          break;
        }
      }
    }

    // At end of input the last partial line is copied without CRLF or trailing-space escaping.
    if(pendingByte == -1 && lineLength > 0){
      System.arraycopy(lineBuffer, 0, buffer, available, lineLength);
      available += lineLength;
      lineLength = 0;
    }
  }
}
