package LorbeVel;

import java.math.BigDecimal;
import java.sql.Types;

class NumericValueCaster implements ValueCaster {

  private DefaultValueConverter valueConverter = new DefaultValueConverter();
  private int t;

  public NumericValueCaster(int t) {
    this.t = t;
  }

  @Override
  public Object cast( Object value, Context2 mainConnection ) throws Exception {
    // Null passes through unchanged, so the 0 defaults below apply only to values the converter
    // cannot read.
    if( value == null )
      return null;

    switch( t ) {
      case Types.BIGINT:
        return valueConverter.getLong( value, 0L );
      case Types.INTEGER:
        return valueConverter.getInt( value, 0 );
      case Types.SMALLINT:
        return valueConverter.getShort( value, (short) 0 );
      case Types.TINYINT:
        return valueConverter.getByte( value, (byte) 0 );
      case Types.DECIMAL:
      case Types.NUMERIC:
        // DECIMAL and NUMERIC fall back to null rather than zero.
        return valueConverter.getBigDecimal( value, (BigDecimal) null );
      case Types.FLOAT:
        return valueConverter.getFloat( value, 0.0F );
      case Types.DOUBLE:
        return valueConverter.getDouble( value, 0.0 );
    }

    // Any SQL type not listed here, including REAL, ends in this exception.
    throw new ODataException( "NumericValueCast", "The column type() is not the same as the object type(" + value.getClass().getName() + ")" );

  }
}
