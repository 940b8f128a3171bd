package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Utility functions to serialize to and from MySQL protocol
 *
 */
class PacketCodec
{
  
  /**
   * Collects the bytes that the EncodingWriter emits through handleBlock, so the encoded length is
   * known before the length prefix is written.
   */
  public static class ByteAccumulator implements ByteBlockHandler
  {
    private EncodingWriter byteEncoder;
    
    private byte[] buffer;
    
    private int length;
    
    public ByteAccumulator(Charset c)
    {
      this.byteEncoder = new EncodingWriter(c.name(), this);
      this.buffer = null;
    }
    
    public void writeString(PacketWriter pagedBuffer, String str) throws ODataException
    {
      try
      {
        if (str == null)
        {
          PacketCodec.writeNull(pagedBuffer);
          return;
        }
        // An empty string is sent as length 0 without going through the encoder.
        if (str.length() == 0)
        {
          PacketCodec.writeLengthEncodedInteger(pagedBuffer, 0L);
          return;
        }
        this.byteEncoder.write(str);
        // flush pushes every pending encoded byte into handleBlock before length is read.
        this.byteEncoder.flush();
        PacketCodec.writeLengthEncodedInteger(
          pagedBuffer,
          this.length
        );
        pagedBuffer.write(this.buffer, 0, this.length);
        // Only the length is cleared. The buffer is kept for reuse by later strings.
        reset();
      }
      catch (Exception e)
      {
        throw ErrorFactory2.fromThrowable(e);
      }
    }
    
    private void reset()
      throws Exception
    {
      this.length = 0;
    }
    
    @Override
    public void handleBlock(byte[] buf, int off, int len)
      throws Exception
    {
      // The first block sizes the buffer exactly, and later blocks grow it to exactly length +
      // len. Example: capacity 10, length 8, len 5 gives a new array of 13 with 8 bytes copied.
      if (this.buffer == null)
      {
        this.buffer = new byte[len];
        this.length = 0;
      }
      else if (this.buffer.length < this.length + len)
      {
        byte[] tmp = new byte[this.length + len];
        System.arraycopy(this.buffer, 0, tmp, 0, this.length);
        this.buffer = tmp;
      }
      System.arraycopy(buf, off, this.buffer, this.length, len);
      this.length += len;
    }
  }
  
  /**
   * Maximum packet size.
   */
  public static int maxPacketSize = 4194304;
  
  /**
   * The capabilities the server offers: long password, long flag, connect with db, 4.1 protocol,
   * transactions, secure connection, plugin auth.
   */
  public static final long DEFAULT_FLAGS = 0x1 | 0x4 | 0x8 | 0x200 | 0x2000 | 0x8000 | 0x80000;
  
  public static byte[] authSwitchRequestPacket(byte packetSeq, byte[] seed, String authMethodName)
    throws Exception
  {
    MemoryOutputStream buffer = new MemoryOutputStream();
    try
    {
      // Byte 254 opens an auth switch request. The method name, the seed and a trailing 0 follow
      // it.
      buffer.writeByte(254);
      writeNullTerminatedString(buffer, authMethodName, CharsetConstants.DEFAULT_CHARSET);
      buffer.write(seed, 0, seed.length);
      buffer.writeByte(0);
      return wrapPacket(buffer, packetSeq);
    }
    catch (Exception e)
    {
      // The original exception is replaced by a generic message.
      throw ErrorFactory2.fromBuilder(new ErrorBuilder(Messages.get("Error creating auth switch request packet.")));
    }
  }
  
  public static byte[] okPacket(byte packetSeq, int affectedRows, int lastInsertId, int warnings, String message, boolean moreResults, Charset encoding)
  {
    MemoryOutputStream buffer = new MemoryOutputStream();
    try
    {
      writeLengthEncodedInteger(buffer, 0L);
      writeLengthEncodedInteger(buffer, affectedRows);
      writeLengthEncodedInteger(buffer, lastInsertId);
      // Status 2, plus 0x8 when more results follow, as in the MySQL OK packet.
      int serverStatus = 2;
      if (moreResults) {
        serverStatus |= 0x8;
      }
      buffer.writeInt16(serverStatus);
      buffer.writeInt16(warnings);
      if (message == null) {
        // Example: 3 affected rows and 0 warnings give "Records: 3 Warnings: 0".
        message = String.format("Records: %d Warnings: %d", new Object[] { Integer.valueOf(affectedRows), Integer.valueOf(warnings) });
      }
      writeLengthEncodedString(buffer, message, encoding);
      return wrapPacket(buffer, packetSeq);
    }
    catch (Exception e) {}
    // Any failure is swallowed and a fixed fallback packet is returned, so this method never
    // throws.
    return new byte[] { 7, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0 };
  }
  
  public static byte[] errorPacket(byte packetSeq, ErrorCode error, Charset encoding)
  {
    MemoryOutputStream buffer = new MemoryOutputStream();
    try
    {
      buffer.writeByte(255);
      buffer.writeInt16(error.getCode());
      // 35 is '#', which precedes the SQL state in a MySQL error packet.
      buffer.writeByte(35);
      buffer.writeString(error.getSqlState(), encoding);
      
      buffer.writeString(error.getMessage(), encoding);
      return wrapPacket(buffer, packetSeq);
    }
    catch (Exception e) {}
    // Any failure is swallowed and a fixed fallback packet is returned.
    return new byte[] { 10, 0, 0, 1, -1, 23, 4, 35, 48, 56, 83, 48, 49, 0 };
  }
  
  /**
   * Writes into the caller's buffer without resetting it. Callers reset it before reuse.
   */
  public static byte[] eofPacket(MemoryOutputStream buffer, byte packetSeq, int warnings, int serverStatus, boolean moreResults)
    throws ODataException
  {
    try
    {
      buffer.writeByte(254);
      buffer.writeInt16(warnings);
      if (moreResults) {
        serverStatus |= 0x8;
      }
      buffer.writeInt16(serverStatus);
      return wrapPacket(buffer, packetSeq);
    }
    catch (Exception e)
    {
      throw ErrorFactory2.wrap(e, new ErrorBuilder(Messages.get("Error creating EOF packet.")));
    }
  }
  
  public static void writeRow(PacketWriter buffer, ResultCursor2 resultSetMetaData, int format, Charset encoding)
    throws Exception
  {
    writeRowWithConverter(buffer, resultSetMetaData, format, encoding, null);
  }
  
  public static void writeRowWithConverter(PacketWriter buffer, ResultCursor2 resultSetMetaData, int format, Charset encoding, ByteAccumulator converter)
    throws Exception
  {
    // The binary row layout is used whenever wasNull() is true.
    boolean binary = resultSetMetaData.wasNull();
    
    int colCount = resultSetMetaData.getColumnCount();
    // Bits 0 and 1 of the null bitmap are reserved, so column i uses bit i + 2. Example: 7 columns
    // need (7+9)/8 = 2 bytes, and column 6 is byte 1, bit 0.
    int reserve = (colCount + 2 + 7) / 8;
    
    byte[] bitmap = null;
    if (binary)
    {
      bitmap = new byte[reserve];
      
      buffer.writeByte(0);
      
      int i = 0;
      while (i < colCount)
      {
        if (resultSetMetaData.getObject(i) == null)
        {
          int byteNum = (i + 2) / 8;
          int bytePos = (i + 2) % 8;
          
          bitmap[byteNum] = ((byte)(bitmap[byteNum] | (byte)(1 << bytePos)));
        }
        i++;
      }
      buffer.writeBytes(bitmap);
    }
    int i = 0;
    while (i < colCount)
    {
      ColumnMetadata colMetaData = resultSetMetaData.getColumn(i);
      if (binary)
      {
        MySqlTypes.writeBinaryValue(colMetaData
          .getType(), buffer, encoding, i, resultSetMetaData);
      }
      else
      {
        String value = null;
        // Type 252 under format -1 is sent as raw bytes with a length prefix and skips string
        // conversion.
        if ((format == -1) && (colMetaData.getType() == 252))
        {
          byte[] bytes = (byte[])resultSetMetaData.getObject(i);
          if (bytes != null)
          {
            writeLengthEncodedInteger(buffer, bytes.length);
            buffer.writeBytes(bytes);
          }
          else
          {
            writeNull(buffer);
          }
        }
        else
        {
          // The finally also runs when getString throws. A null marker is written and then the
          // exception propagates.
          try
          {
            value = resultSetMetaData.getString(format, i);
          }
          finally
          {
            if (value == null)
            {
              writeNull(buffer);
            }
            else if (converter != null)
            {
              converter.writeString(buffer, value);
            }
            else
            {
              writeLengthEncodedString(buffer, value, encoding);
            }
          }
        }
      }
      i++;
    }
  }
  
  public static byte[] resultSetHeaderPacket(MemoryOutputStream buffer, byte packetSeq, int colCount, int[] metaDataFollows)
    throws ODataException
  {
    try
    {
      writeLengthEncodedInteger(buffer, colCount);
      // The second count is written only when the array has exactly one element.
      if ((metaDataFollows != null) && (metaDataFollows.length == 1)) {
        writeLengthEncodedInteger(buffer, metaDataFollows[0]);
      }
      return wrapPacket(buffer, packetSeq);
    }
    catch (Exception e)
    {
      throw ErrorFactory2.wrap(e, new ErrorBuilder(Messages.get("Error creating result set header packet.")));
    }
  }
  
  public static byte[] fieldsPacket(byte packetSeq, ParameterList columns, boolean moreResults, Charset encoding, int eofPacketSeq)
    throws ODataException
  {
    MemoryOutputStream out = new MemoryOutputStream();
    try
    {
      MemoryOutputStream buffer = new MemoryOutputStream();
      int i = 0;
      while (i < columns.size())
      {
        ColumnMetadata column = columns.get(i);
        // packetSeq is a byte, so 127 wraps to -128, which is the same wire byte 0x80.
        out.writeBytes(fieldPacket(buffer, packetSeq++, column, null, true, encoding));
        
        // wrapPacket copies the whole buffer, so it must be emptied before the next column.
        buffer.reset();
        i++;
      }
      out.writeBytes(eofPacket(buffer, packetSeq++, 0, 0, moreResults));
      
      return out.toByteArray();
    }
    catch (Exception e)
    {
      throw ErrorFactory2.wrap(e, new ErrorBuilder(Messages.get("Error creating field packet.")));
    }
  }
  
  public static byte[] fieldPacket(MemoryOutputStream buffer, byte packetSeq, ColumnMetadata column, String defaultCatalog, boolean detailed, Charset encoding)
    throws ODataException
  {
    try
    {
      String catalog = defaultCatalog;
      
      writeLengthEncodedString(buffer, "def", encoding);
      
      writeLengthEncodedString(buffer, catalog != null ? catalog : "", encoding);
      
      writeLengthEncodedString(buffer, column.getTableName() != null ? column.getTableName() : "", encoding);
      
      writeLengthEncodedString(buffer, column.getOriginalTableName() != null ? column.getOriginalTableName() : "", encoding);
      
      writeLengthEncodedString(buffer, column.getColumnName() != null ? column.getColumnName() : "", encoding);
      
      writeLengthEncodedString(buffer, column.getOriginalColumnName() != null ? column.getOriginalColumnName() : "", encoding);
      
      // 12 is the length of the fixed fields that follow: charset 2, length 4, type 1, flags 2,
      // decimals 1, filler 2.
      buffer.writeByte(12);
      
      buffer.writeInt16(column.getCharsetIndex());
      
      buffer.writeInt32(column.getColumnLength());
      int colType = column.getType();
      if (colType == 16) {
        // Type 16 is reported to the client as type 3.
        colType = 3;
      }
      buffer.writeByte(colType);
      
      buffer.writeInt16(column.getFlags());
      
      buffer.writeByte(column.getDecimals());
      
      buffer.writeInt16(0);
      if (detailed)
      {
        // Detailed packets append two more bytes after the fixed fields.
        buffer.writeByte(1);
        buffer.writeByte(48);
      }
      return wrapPacket(buffer, packetSeq);
    }
    catch (Exception e)
    {
      throw ErrorFactory2.wrap(e, new ErrorBuilder(Messages.get("Error creating field packet.")));
    }
  }
  
  public static byte[] resultSetPackets(byte packetSeq, ParameterSet resultSet, boolean moreResults, Charset encoding, int eofPacketSeq)
    throws ODataException
  {
    MemoryOutputStream bytesOut = new MemoryOutputStream();
    
    MemoryOutputStream buffer = new MemoryOutputStream();
    try
    {
      // This header packet comes first. The column packets and their EOF follow, then the row
      // packets and their EOF, all on one running sequence.
      buffer.writeByte(0);
      buffer.writeInt32(resultSet.getCount());
      buffer.writeInt16(resultSet.getRowCount());
      buffer.writeInt16(resultSet.getColumnCount());
      buffer.writeByte(0);
      buffer.writeInt16(0);
      
      bytesOut.writeBytes(wrapPacket(buffer, packetSeq++));
      // Reset so the first field packet does not carry the header bytes.
      buffer.reset();
    }
    catch (Exception e)
    {
      throw ErrorFactory2.fromThrowable(e);
    }
    try
    {
      if (resultSet.getColumnCount() > 0)
      {
        int i = 0;
        while (i < resultSet.getColumnCount())
        {
          ColumnMetadata column = resultSet.getColumn(i);
          
          bytesOut.writeBytes(fieldPacket(buffer, packetSeq++, column, "", false, encoding));
          
          buffer.reset();
          i++;
        }
        bytesOut.writeBytes(eofPacket(buffer, packetSeq++, 0, 0, moreResults));
        
        buffer.reset();
      }
      if (resultSet.getRowCount() > 0)
      {
        int i = 0;
        while (i < resultSet.getRowCount())
        {
          ColumnMetadata column = resultSet.getRow(i);
          bytesOut.writeBytes(fieldPacket(buffer, packetSeq++, column, "", false, encoding));
          buffer.reset();
          
          i++;
        }
        bytesOut.writeBytes(eofPacket(buffer, packetSeq++, 0, 0, moreResults));
      }
      return bytesOut.toByteArray();
    }
    catch (Exception e)
    {
      throw ErrorFactory2.fromThrowable(e);
    }
  }
  
  public static byte[] wrapPacket(PacketWriter body, byte sequenceId)
    throws ODataException
  {
    try
    {
      byte[] bodyBytes = body.toByteArray();
      int dataLength = bodyBytes.length;
      
      // 3-byte little-endian length followed by the sequence id
      byte[] header = { 
        (byte)(0xFF & dataLength), 
        (byte)(0xFF & dataLength >>> 8), 
        (byte)(0xFF & dataLength >>> 16), sequenceId };
      
      ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
      try
      {
        bytesOut.write(header);
        bytesOut.write(bodyBytes);
      }
      catch (IOException ignored) {}
      return bytesOut.toByteArray();
    }
    catch (Exception e)
    {
      throw ErrorFactory2.wrap(e, new ErrorBuilder("Cannot write bytes to the stream."));
    }
  }
  
  public static String readLengthEncodedString(MySqlPacketReader sb, Charset encoding)
    throws Exception
  {
    int length = (int)readLengthEncodedInteger(sb);
    // The 251 marker decodes to -1 and yields null.
    if (length >= 0) {
      return sb.readString(length, encoding);
    }
    return null;
  }
  
  public static long readLengthEncodedInteger(MySqlPacketReader sb)
    throws IOException
  {
    // Values below 251 are the value itself. 251 is NULL, and 252, 253 and 254 announce 2, 3 and 8
    // bytes. 255 yields 0.
    int sw = sb.readUnsignedByte();
    if (sw < 251) {
      return sw;
    }
    if (sw == 251) {
      return -1L;
    }
    if (sw == 252) {
      return sb.readInt16();
    }
    if (sw == 253) {
      return sb.readInt24();
    }
    if (sw == 254) {
      return sb.readInt64();
    }
    return 0L;
  }
  
  public static String readNullTerminatedString(MySqlPacketReader sb, Charset encoding, int bytesToRemove)
    throws IOException
  {
    ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
    while (sb.hasRemaining())
    {
      int x = sb.readUnsignedByte();
      if (x == 0)
      {
        // A run of bytesToRemove zeros ends the string. If a non-zero byte comes first, the zeros
        // read so far are kept as data. A value of 1 or less stops at the first zero, and input
        // without a terminator returns all bytes read.
        boolean isNullTerminator = true;
        int i = 1;
        while (i < bytesToRemove)
        {
          int next = sb.readUnsignedByte();
          if (next != 0)
          {
            isNullTerminator = false;
            for (int j = 0; j < i; j++)
              bytesOut.write(0);
            x = next;
            break;
          }
          i++;
        }
        if (isNullTerminator) {
          break;
        }
      }
      bytesOut.write(x);
    }
    byte[] tmp = bytesOut.toByteArray();
    return MySqlPacketReader.decodeString(tmp, 0, tmp.length, encoding);
  }
  
  public static void writeLengthEncodedString(PacketWriter packetWriter, String str, Charset encoding)
    throws ODataException
  {
    try
    {
      if (str != null)
      {
        byte[] bytes = PacketWriter.getBytes(str, encoding);
        if (bytes == null) {
          throw ErrorFactory2.fromBuilder(new ErrorBuilder("Cannot write bytes to the stream."));
        }
        writeLengthEncodedInteger(packetWriter, bytes.length);
        packetWriter.writeBytes(bytes);
      }
      else
      {
        // A null string is written as the 251 NULL marker.
        packetWriter.writeByte(251);
      }
    }
    catch (IOException e)
    {
      throw ErrorFactory2.fromThrowable(e);
    }
  }
  
  private static void writeNull(PacketWriter packetWriter)
    throws IOException
  {
    packetWriter.writeByte(251);
  }
  
  public static void writeLengthEncodedInteger(PacketWriter packetWriter, long value)
    throws IOException
  {
    // The comparisons are strict, so 251 takes 3 bytes and 65535 takes 4. Example: 300 is written
    // as 252 plus two bytes.
    if (value < 251L) {
      packetWriter.writeByte((int)value);
    } else if (value < 65535L)
    {
      packetWriter.writeByte(252);
      packetWriter.writeInt16((int)value);
    }
    else if (value < 16777215L)
    {
      packetWriter.writeByte(253);
      packetWriter.writeInt24((int)value);
    }
    else
    {
      packetWriter.writeByte(254);
      packetWriter.writeInt64(value);
    }
  }
  
  public static void writeNullTerminatedString(PacketWriter packetWriter, String str, Charset encoding)
    throws Exception
  {
    // The terminator is encoded with the string, so it takes as many bytes as the charset uses for
    // U+0000.
    packetWriter.writeString(str + "\000", encoding);
  }
  
  public static boolean isCachingSha2Password(String authMethodName)
  {
    // Matches regardless of case.
    return "caching_sha2_password".equalsIgnoreCase(authMethodName);
  }
  
  public static byte[] randomBytes8()
  {
    return randomBytes(8);
  }
  
  public static byte[] randomBytes12()
  {
    return randomBytes(12);
  }
  
  // random bytes limited to 1..127 so that none is zero
  private static byte[] randomBytes(int len)
  {
    byte[] bCollation = ConfigLoader.randomBytes(len);
    int i = 0;
    while (i < bCollation.length)
    {
      byte b = (byte)(bCollation[i] & 0x7F);
      // Masking maps both 0x00 and 0x80 to 0, and both then become 1, so 1 comes up twice as often
      // as other values.
      bCollation[i] = (b == 0 ? (byte) 1 : b);
      i++;
    }
    return bCollation;
  }
}
