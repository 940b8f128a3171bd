package LorbeVel;

import java.nio.charset.Charset;
import java.sql.Types;
import java.util.Date;

/**
* Provides information about MYSQL types.
*/
class MySqlTypes
{
  public static final DateValue EPOCH = new DateValue(1970, 1, 1, 0, 0, 0);

  /**
  * Converts the SQL data type code supplied to the MySql data type name necessary to describe the type, with other factors involved.
  * @param sqlType The data type of the column.
  * @param size The size of the column; particularly a varchar column.
  * @param precision The precision of the numeric column.
  */
  public static String mysqlColumnType(int sqlType, int size, int precision, int scale, Boolean useLongText)
  {
    if (sqlType == Types.VARCHAR)
    {
      // useLongText is a Boolean, so a null value throws on unboxing.
      if (useLongText && size > 512)
        return "TEXT";
      else
        return String.format("varchar(%d)", size);
    }
    else if (sqlType == Types.DOUBLE)
    {
      return "double";
    }
    else if (sqlType == Types.DECIMAL)
    {
      // BIGINT and SMALLINT also map to int below, so BIGINT values outside int range do not fit.
      return StringUtils.format("decimal({0},{1})", false, new Object[] {precision, scale});
    }
    else if (sqlType == Types.INTEGER || sqlType == Types.BIGINT || sqlType == Types.SMALLINT)
    {
      return "int";
    }
    else if (sqlType == Types.DATE)
    {
      return "date";
    }
    else if (sqlType == Types.TIMESTAMP)
    {
      return "datetime";
    }
    else if (sqlType == Types.BOOLEAN)
    {
      return "tinyint";
    }
    else if (sqlType == Types.BINARY)
    {
      return "binary(" + size + ")";
    }
    else if (sqlType == Types.VARBINARY || sqlType == Types.LONGVARBINARY)
    {
      return "varbinary(" + size + ")";
    }
    else
    {
      return "TEXT";
    }
  }

  /**
  * Returns a human-friendly name describing the SQL data type supplied.
  * @param sqlDataType The Data type of the column desired.
  * @param dataTypes an array which can contain the number of digits and number of decimals, if necessary.
  */
  public static String typeNameAndSize(int sqlDataType, int[] dataTypes)
  {
    // dataTypes must hold at least two entries; -1 means no digits or decimals apply. BINARY and
    // VARBINARY leave it unchanged.
    if (sqlDataType == Types.VARCHAR)
    {
      dataTypes[0] = -1;
      dataTypes[1] = -1;
      return "varchar";
    }
    else if (sqlDataType == Types.DOUBLE)
    {
      dataTypes[0] = 10;
      dataTypes[1] = 5;
      return "double";
    }
    else if (sqlDataType == Types.DECIMAL)
    {
      dataTypes[0] = 10;
      dataTypes[1] = 5;
      return "decimal";
    }
    else if (sqlDataType == Types.INTEGER)
    {
      dataTypes[0] = 10;
      dataTypes[1] = 0;
      return "int";
    }
    else if (sqlDataType == Types.SMALLINT)
    {
      dataTypes[0] = 5;
      dataTypes[1] = 0;
      return "smallint";
    }
    else if (sqlDataType == Types.BIGINT)
    {
      dataTypes[0] = 19;
      dataTypes[1] = 0;
      return "bigint";
    }
    else if (sqlDataType == Types.TINYINT)
    {
      dataTypes[0] = 3;
      dataTypes[1] = 0;
      return "tinyint";
    }
    else if (sqlDataType == Types.DATE)
    {
      dataTypes[0] = -1;
      dataTypes[1] = -1;
      return "date";
    }
    else if (sqlDataType == Types.TIMESTAMP)
    {
      dataTypes[0] = -1;
      dataTypes[1] = -1;
      return "datetime";
    }
    else if (sqlDataType == Types.TIME)
    {
      dataTypes[0] = -1;
      dataTypes[1] = -1;
      return "time";
    }
    else if (sqlDataType == Types.BOOLEAN)
    {
      dataTypes[0] = 1;
      dataTypes[1] = -1;
      return "TINYINT";
    }
    else if (sqlDataType == Types.BINARY)
    {
      return "binary";
    }
    else if (sqlDataType == Types.VARBINARY || sqlDataType == Types.LONGVARBINARY)
    {
      return "varbinary";
    }
    else
    {
      return "TEXT";
    }
  }

  public static int mysqlTypeCode(int sqlDataType)
  {
    switch (sqlDataType)
    {
    case Types.VARCHAR:
    case Types.JAVA_OBJECT:
    // A custom type code, mapped like VARCHAR.
    case 66647:
      return 253;
    case Types.INTEGER:
      return 3;
    case Types.BIGINT:
      return 8;
    case Types.DATE:
      return 10;
    case Types.TIMESTAMP:
      return 7;
    case Types.TIME:
      return 11;
    case Types.DECIMAL:
      return 0;
    case Types.FLOAT:
      return 4;
    case Types.DOUBLE:
      return 5;
    case Types.SMALLINT:
      return 2;
    case Types.TINYINT:
      return 1;
    case Types.BOOLEAN:
      return 1;
    case Types.BINARY:
    case Types.VARBINARY:
    case Types.BLOB:
      return 252;
    default:
      return 253;
    }
  }

  /**
  * Converts the Column Type returned by the parser to a MySql Code for the data type.
  * @param columnType the column type returned by the parser.
  */
  public static int typeCodeFromName(String columnType)
  {
    // A leading "SYSTEM." prefix is stripped before matching, and the match ignores case.
    columnType = columnType.toUpperCase();
    if (columnType.startsWith("SYSTEM.")) columnType = columnType.substring(7);
    if (columnType.equals("STRING"))
      return 253;
    else if (columnType.equals("DOUBLE"))
      return 5;
    else if (columnType.equals("INT") || columnType.equals("INT32") || columnType.equals("INTEGER"))
      return 3;
    else if (columnType.equals("LONG"))
      return 8;
    else if (columnType.equals("DATE"))
      return 10;
    else if (columnType.equals("DATETIME"))
      return 12;
    else if (columnType.equals("TIMESTAMP"))
      return 7;
    else if (columnType.equals("BOOLEAN") || columnType.equals("BIT"))
      return 1;
    else if (columnType.equals("FLOAT"))
      return 4;
    else if (columnType.equals("SHORT") || columnType.equals("INT16"))
      return 2;
    else if (columnType.equals("TIME"))
      return 11;
    else if (columnType.equals("DECIMAL"))
      return 0;
    else
      return 253;
  }

  /**
  * Writes the binary value obtained from result for the appropriate MySqlType to the packet writer.
  * @param mysqlType MySQL type code.
  * @param writer the packet writer to write the value to.
  * @param encoding the encoding of the server.
  * @param index the column index in the result.
  * @param result the result to write to the packet writer.
  */
  public static void writeBinaryValue(int mysqlType, PacketWriter writer, java.nio.charset.Charset encoding, int index, ResultCursor2 result) throws Exception
  {
    Object obj = result.getObject(index);

    // A null value writes nothing at all, not even a length.
    if (obj == null) return;

    switch (mysqlType)
    {
    case 11:
    case 10:
    case 7:
    case 12:
      DateTimeValue dt = null;
      if (obj instanceof DateTimeValue)
        dt = (DateTimeValue)obj;
      else if (obj instanceof Date)
      dt = new DateTimeValue((Date)obj);

      // Values that are neither DateTimeValue nor Date are skipped without writing anything.
      if (dt == null) return;

      if(mysqlType == 10)
      {
        // The first byte is the length of the fields that follow: 4 for a date, 12 for a time, 11
        // for a datetime.
        writer.writeByte(4);
        writer.writeShort(dt.getYear());
        writer.writeByte(dt.getMonth());
        writer.writeByte(dt.getDay());
      }
      else if(mysqlType == 11)
      {
        writer.writeByte(12);
        // Time is written as 5 zero bytes, which cover the sign and the day count, followed by the
        // clock fields.
        writer.writeBytes(new byte[5]);
        writer.writeByte(dt.getHour());
        writer.writeByte(dt.getMinute());
        writer.writeByte(dt.getSecond());
        writer.writeInt(dt.getMicros());
      }
      else // datetime and timestamp
      {
        writer.writeByte(11);
        writer.writeShort(dt.getYear());
        writer.writeByte(dt.getMonth());
        writer.writeByte(dt.getDay());
        writer.writeByte(dt.getHour());
        writer.writeByte(dt.getMinute());
        writer.writeByte(dt.getSecond());
        writer.writeInt(dt.getMicros());
      }
      break;
    case 8:
      // Numbers are written in the column's type whatever class the cursor returns them in (a
      // COUNT(*) or SUM of a BIGINT column comes as a BigDecimal).
      writer.writeLong(((Number)obj).longValue());
      break;
    case 1:
      if (obj instanceof Boolean)
      {
        if ((Boolean)obj)
          writer.writeByte(0x01);
        else
          writer.writeByte(0x00);
      }
      else
      writer.writeByte(((Number)obj).intValue());
      break;
    case 4:
      writer.writeFloat(((Number)obj).floatValue());
      break;
    case 5:
      writer.writeDouble(((Number)obj).doubleValue());
      break;
    case 2:
      writer.writeShort(((Number)obj).intValue());
      break;
    case 3:
      writer.writeInt(((Number)obj).intValue());
      break;
    case 6:
      break;
    case 0:
    {
      // Decimals are sent as text taken from the cursor's string form.
      String s = result.getString(-1, index);
      PacketCodec.writeLengthEncodedString(writer, s, encoding);
      break;
    }
    case 254:
    case 253:
    case 15:
      PacketCodec.writeLengthEncodedString(writer, (String)obj, encoding);
      break;
    default:
      throw new MySqlDataException("MySql data type " + mysqlType + " is not supported in binary protocol.");
    }
  }


  public static Object readBinaryValue(int mysqlType, MySqlPacketReader reader, java.nio.charset.Charset encoding)
  {
    // Any read or parse failure yields null, which the caller cannot tell apart from a NULL value.
    try
    {
    switch (mysqlType)
    {
    case 7:
    case 12:
    {
      // The first byte is the length of the fields that follow (0, 4, 7 or 11); those left out are
      // zero.
      MySqlPacketReader fields = new MySqlPacketReader(java.util.Arrays.copyOf(reader.readBytes(reader.readByte()), 11));
      int y = fields.readShort();
      int mo = fields.readByte();
      int d = fields.readByte();
      int h = fields.readByte();
      int mi = fields.readByte();
      int s = fields.readByte();
      // Microseconds are dropped, so the resulting value keeps whole seconds only.
      return new DateValue(y, mo, d, h, mi, s);
    }
    case 10:
    {
      MySqlPacketReader fields = new MySqlPacketReader(java.util.Arrays.copyOf(reader.readBytes(reader.readByte()), 4));
      int y = fields.readShort();
      int mo = fields.readByte();
      int d = fields.readByte();
      return new DateValue(y, mo, d);
    }
    case 11:
    {
      // 0, 8 or 12 bytes: sign, days, hours, minutes, seconds and microseconds
      MySqlPacketReader fields = new MySqlPacketReader(java.util.Arrays.copyOf(reader.readBytes(reader.readByte()), 12));
      fields.readBytes(5);
      int h = fields.readByte();
      int mi = fields.readByte();
      int s = fields.readByte();
      // A time has no date, so it is placed on 1970-01-01.
      return new DateValue(1970, 1, 1, h, mi, s);
    }
    case 0:
    case 246:
      return new java.math.BigDecimal(PacketCodec.readLengthEncodedString(reader, encoding));
    case 6:
      return null;
    case 8:
      return reader.readLong();
    case 1:
      return (Integer)reader.readByte();
    case 4:
      return MySqlPacketReader.toFloat(reader.readBytes(4));
    case 5:
      return MySqlPacketReader.toDouble(reader.readBytes(8));
    case 2:
      return (Integer)reader.readShort();
    case 3:
      return (Integer)reader.readInt();
    case 15:
    case 252:
    case 253:
    case 254:
      return PacketCodec.readLengthEncodedString(reader, encoding);
    default:
      return null;
    }
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
  * Reformats the provided value to the appropriate format for the given MySQL type.
  * @param mysqlType the data type of the column which an UPDATE or INSERT operation will target.
  * @param op the String-formatted operand which will be deleted or inserted.
  */
  public static String formatValue(int mysqlType, String op) throws ODataException
  {
    if (op == null) return null;
    // An empty string becomes null except for the string types 254, 253 and 15.
    if (!(op.length() > 0 || mysqlType == 254 || mysqlType == 253 || mysqlType == 15)) return null;

    switch (mysqlType)
    {
    case 12:
      {
        // Unparseable dates become the epoch instead of an error.
        DateValue dt = parseDateOr(op, null, MySqlTypes.EPOCH);
        return dt.toDateTimeString();
      }
    case 10:
      {
        DateValue dt = parseDateOr(op, null, MySqlTypes.EPOCH);
        return dt.toDateString();
      }
    case 1:
      if (op.equalsIgnoreCase("true") || op.equalsIgnoreCase("false"))
      {
        return op.equalsIgnoreCase("true") ? "1" : "0";
      }
      else
      {
        return op;
      }
    case 16:
      if (op.equalsIgnoreCase("true") || op.equalsIgnoreCase("1"))
        return "1";
      else
        return "0";
    default:
      return op;
    }
  }

  /**
   * Any parse exception returns fallback; the parsers may also return null, which is passed
   * through.
   */
  public static DateValue parseDateOr(String op, String alternateFormat, DateValue fallback)
  {
    try
    {
      DateValue dt = null;
      if (alternateFormat != null && alternateFormat.length() > 0)
        dt = DateValue.parseWithFormat(op, alternateFormat);
      else
        dt = DateValue.parseValue(op);
      return dt;
    }
    catch (Exception pe)
    {
    }
    return fallback;
  }
}
