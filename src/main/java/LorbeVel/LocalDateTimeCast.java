package LorbeVel;

import java.sql.Types;
import java.time.LocalDateTime;

class LocalDateTimeCast
  implements ValueCaster
{
  private boolean keepNative;
  private int sqlType;

  public LocalDateTimeCast(boolean keepNative, int sqlType)
  {
    this.keepNative = keepNative;
    this.sqlType = sqlType;
  }

  /**
   * VARCHAR and CHAR produce the ISO text form; TIMESTAMP gives the value itself or a timestamp in the
   * context's time zone; any other type fails.
   */
  @Override
  public Object cast(Object value, Context2 ctx)
    throws Exception
  {
    if (value == null)
    {
      return null;
    }

    if ((this.sqlType == Types.VARCHAR) || (this.sqlType == Types.CHAR)) {
      return ((LocalDateTime)value).toString();
    }

    if (this.sqlType == Types.TIMESTAMP)
    {
      if (this.keepNative) {
        return value;
      }
      return Bulk.toTimestamp((LocalDateTime)value, ctx.timeZone);
    }

    throw new ODataException("LocalDateTimeValueCast", new StringBuffer().append("The column type() is not the same as the object type(").append(value.getClass().getName()).append(")").toString());
  }
}
