package LorbeVel;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Read-only Clob over a char array. Positions are 1-based, following JDBC. Every method that
 * writes, searches or truncates throws.
 */
class CharArrayClob implements Clob {

  private char[] buffer;

  public CharArrayClob(char[] chars) {
    buffer = chars;
  }

  @Override
  public long length() throws SQLException {
    return buffer.length;
  }

  @Override
  public String getSubString(long pos, int length) throws SQLException {
    checkRange(pos, length);
    // JDBC position 1 maps to array offset 0. For example, pos 3 with length 2 covers
    // buffer[2..3].
    return new String(buffer, (int) pos - 1, length);
  }

  @Override
  public Reader getCharacterStream() throws SQLException {
    return new CharArrayReader(buffer);
  }

  @Override
  public InputStream getAsciiStream() throws SQLException {
    String str = new String(buffer);
    try {
      // If conversion fails this returns null instead of throwing.
      return new ByteArrayInputStream(StringUtils.toBytes(str));
    }
    catch (Exception e) {
      return null;
    }
  }

  @Override
  public long position(String searchstr,
                       long start) throws SQLException {
    throw SqlErrors.create("position() is not supported.");
  }

  @Override
  public long position(Clob searchstr,
                       long start) throws SQLException {
    throw SqlErrors.create("position() is not supported.");
  }

  @Override
  public int setString(long pos,
                       String str) throws SQLException {
    throw SqlErrors.create("setString() is not supported.");
  }

  @Override
  public int setString(long pos,
                       String str,
                       int offset,
                       int len) throws SQLException {
    throw SqlErrors.create("setString() is not supported.");
  }

  @Override
  public OutputStream setAsciiStream(long pos) throws SQLException {
    throw SqlErrors.create("setAsciiStream() is not supported.");
  }

  @Override
  public Writer setCharacterStream(long pos) throws SQLException {
    throw SqlErrors.create("setCharacterStream() is not supported.");
  }

  @Override
  public void truncate(long len) throws SQLException {
    throw SqlErrors.create("truncate() is not supported.");
  }

  @Override
  public void free() throws SQLException {
  }

  @Override
  public Reader getCharacterStream(long pos,
                                   long length) throws SQLException {
    checkRange(pos, length);
    return new CharArrayReader(buffer, (int) pos - 1, (int) length);
  }

  private void checkRange(long pos,
                          long length) throws SQLException {
    // pos is cast to int before subtracting, so very large longs wrap around. An offset equal to
    // the length is accepted, but only when the length argument is zero.
    int offset = (int) pos - 1;
    if (offset < 0 || offset > buffer.length) {
      throw SqlErrors.create(ErrorMessage.format("{0} out of range: The '{1}' must be between {2} and {3}.", "Index", "pos", 1, length()));
    }

    if (offset + length > buffer.length) {
      throw SqlErrors.create(ErrorMessage.format("{0} out of range: The '{1}' must be less than {2}.", "Length", "length", buffer.length));
    }
  }
}
