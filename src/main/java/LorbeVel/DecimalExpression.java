package LorbeVel;

import java.math.BigDecimal;
import java.sql.Types;

public final class DecimalExpression extends ValueExpression {
   /**
    * Shared constant built from the literal true value.
    */
   public static final DecimalExpression INSTANCE = new DecimalExpression(LiteralValue.trueValue());
   private final LiteralValue source;
   private FormatSpec resolvedType;
   private ValueConverter converter;

   public DecimalExpression(LiteralValue source) {
      this.source = source;
   }

   @Override
   public Object evaluate(ColumnType targetType, ResultSet2 sourceReader) throws Exception {
      if (null == this.source) {
         return null;
      } else {
         ValueType sourceType = this.source.getValueType();
         if (ValueType.NULL == sourceType) {
            return null;
         } else {
            FormatSpec targetSpec = this.getFormatSpec(targetType);
            ValueConverter conv;
            // Numeric literals use one lazily created default converter; all other types use the
            // target column's converter.
            if (sourceType == ValueType.NUMBER) {
               if (null == this.converter) {
                  this.converter = new DefaultValueConverter();
               }

               conv = this.converter;
            } else {
               conv = targetType.getValueConverter();
            }

            return conv.convert(this.source.getValue(), targetSpec.sqlType, -1, null);
         }
      }
   }

   @Override
   public FormatSpec getFormatSpec(ColumnType preferredType) throws Exception {
      // Resolved once and cached, so later calls ignore preferredType.
      if (null == this.resolvedType) {
         if (null != this.source.getFormat()) {
            this.resolvedType = this.source.getFormat();
         } else {
            int dbType = this.source.getType();
            String length = null;
            String scale = null;
            int precision;
            if (dbType == Types.DECIMAL) {
               String numberCtor;
               if (this.source.getValue() instanceof String) {
                  numberCtor = (String)this.source.getValue();
                  if (!StringUtils.isNullOrEmpty(numberCtor)) {
                     BigDecimal bd = preferredType.getValueConverter().parseDecimal(numberCtor, new BigDecimal(0));
                     precision = bd.precision();
                     // String decimals only carry an explicit length and scale past 15 digits. For
                     // example, "1234567890.1234567" has precision 17 and scale 7.
                     if (precision > 15) {
                        int scale1 = bd.scale();
                        // Precision is raised to at least the scale. For example, 0.001 has
                        // precision 1 and scale 3, so the length becomes 3.
                        if (precision < scale1) {
                           precision = scale1;
                        }

                        length = StringUtils.fromInt(precision);
                        scale = StringUtils.fromInt(scale1);
                     }
                  }
               } else if (this.source.getValue() instanceof BigDecimal) {
                  BigDecimal bd = (BigDecimal)this.source.getValue();
                  precision = bd.precision();
                  int scale1 = bd.scale();
                  if (precision < scale1) {
                     precision = scale1;
                  }

                  length = StringUtils.fromInt(precision);
                  scale = StringUtils.fromInt(scale1);
               }
            }

            int[] val = TypeResolver.resolve(preferredType.getTypeResolver(), dbType, null, length, scale, false);
            this.resolvedType = new FormatSpec(dbType, val[0], val[1], val[2]);
         }
      }

      return this.resolvedType;
   }

   @Override
   public boolean isConstant() throws Exception {
      return true;
   }
}
