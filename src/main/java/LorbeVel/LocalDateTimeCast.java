package LorbeVel;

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
   * Type 12 and 1 produce the ISO text form; type 93 gives the value itself or a timestamp in the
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

    if ((this.sqlType == 12) || (this.sqlType == 1)) {
      return ((LocalDateTime)value).toString();
    }

    if (this.sqlType == 93)
    {
      if (this.keepNative) {
        return value;
      }
      return Bulk.toTimestamp((LocalDateTime)value, ctx.timeZone);
    }

    throw new ODataException("LocalDateTimeValueCast", new StringBuffer().append("The column type() is not the same as the object type(").append(value.getClass().getName()).append(")").toString());
  }
}
