package LorbeVel;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * Compares SQL values: picks the type two values are compared in and tells which is greater. The
 * flags say which kinds of values it compares at all; values of other kinds are not comparable.
 */
public class ValueComparer {

  /** How one value stands to another. */
  public enum ComparisonResult {
    EQUAL,
    LESS,
    GREATER,
    NOT_COMPARABLE
  }

  protected boolean stringCompare;
  protected boolean numericCompare;
  protected boolean booleanCompare;
  protected boolean binaryCompare;
  protected boolean caseSensitive;

  /**
   * The JDBC type both values are compared in, or -99 when they can't be compared: numbers as
   * DECIMAL, two dates in the left one's type, strings, booleans and binaries in their own.
   */
  public int inferType(Value left, Value right) {
    ValueType l = left.getValueType();
    ValueType r = right.getValueType();
    if (l != r) {
      return -99;
    }
    switch (l) {
      case NUMBER:
        return this.numericCompare ? Types.DECIMAL : -99;
      case STRING:
        return this.stringCompare ? Types.VARCHAR : -99;
      case BOOLEAN:
        return this.booleanCompare ? Types.BOOLEAN : -99;
      case BINARY:
        return this.binaryCompare ? Types.BINARY : -99;
      case DATETIME:
        return isDateType(left.getType()) ? left.getType() : Types.TIMESTAMP;
      default:
        return -99;
    }
  }

  /**
   * Compares two values in the given type; -99 lets {@link #inferType} pick it. A null value, or
   * one that can't be read in the type, is not comparable.
   */
  public ComparisonResult compareSubs(Value left, Value right, int type) {
    if (left == null || right == null || left.isNull() || right.isNull()) {
      return ComparisonResult.NOT_COMPARABLE;
    }
    if (type == -99) {
      type = inferType(left, right);
    }
    try {
      int c;
      if (SqlTypes.isNumeric(type) || SqlTypes.isDecimal(type)) {
        c = left.getDecimal(null).compareTo(right.getDecimal(null));
      } else if (isDateType(type)) {
        c = left.getDateTime(null).compareTo(right.getDateTime(null));
      } else if (type == Types.BOOLEAN || type == Types.BIT) {
        c = Boolean.compare(left.getBoolean(false), right.getBoolean(false));
      } else if (type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY) {
        c = compareBytes((byte[]) left.getObject(), (byte[]) right.getObject());
      } else if (isStringType(type)) {
        String a = left.toText(null);
        String b = right.toText(null);
        c = this.caseSensitive ? a.compareTo(b) : a.compareToIgnoreCase(b);
      } else {
        return ComparisonResult.NOT_COMPARABLE;
      }
      return c == 0 ? ComparisonResult.EQUAL : (c < 0 ? ComparisonResult.LESS : ComparisonResult.GREATER);
    } catch (Exception ex) {
      return ComparisonResult.NOT_COMPARABLE;
    }
  }

  public ComparisonResult compareRawValues(Value left, Value right, int type) {
    return compareSubs(left, right, type);
  }

  /** Compares the values of two expressions. */
  public ComparisonResult compareValues(Expression2 left, Expression2 right, int type) {
    return compareSubs(left.getValue(), right.getValue(), type);
  }

  /**
   * Whether two conditions make the same test: the same operator against equal values.
   */
  public boolean compare(ComparisonPredicate condition1, ComparisonPredicate condition2, int type, BoolOp op) {
    return condition1.getOperator() == condition2.getOperator()
      && compareValues(condition1.getRightOperand(), condition2.getRightOperand(), type) == ComparisonResult.EQUAL;
  }

  /**
   * Applies a comparison operator to two plain values: true or false, or null when they can't be
   * compared.
   */
  public Object compare(Object left, Object right, ComparisonOperator operator) {
    ComparisonResult result = compareSubs(toValue(left), toValue(right), -99);
    if (result == ComparisonResult.NOT_COMPARABLE) {
      return null;
    }
    switch (operator) {
      case EQUAL:
        return result == ComparisonResult.EQUAL;
      case NOT_EQUAL:
        return result != ComparisonResult.EQUAL;
      case BIGGER:
        return result == ComparisonResult.GREATER;
      case BIGGER_EQUAL:
        return result != ComparisonResult.LESS;
      case SMALLER:
        return result == ComparisonResult.LESS;
      case SMALLER_EQUAL:
        return result != ComparisonResult.GREATER;
      default:
        return null;
    }
  }

  protected static boolean isDateType(int type) {
    return type == Types.DATE || type == Types.TIME || type == Types.TIMESTAMP;
  }

  private static boolean isStringType(int type) {
    return type == Types.VARCHAR || type == Types.CHAR || type == Types.LONGVARCHAR || type == Types.NVARCHAR
      || type == Types.NCHAR || type == Types.LONGNVARCHAR || type == Types.CLOB;
  }

  private static int compareBytes(byte[] a, byte[] b) {
    int n = Math.min(a.length, b.length);
    for (int i = 0; i < n; i++) {
      int c = (a[i] & 0xff) - (b[i] & 0xff);
      if (c != 0) {
        return c;
      }
    }
    return a.length - b.length;
  }

  private static Value toValue(Object value) {
    if (value instanceof Value) {
      return (Value) value;
    }
    int type;
    if (value instanceof BigDecimal || value instanceof Number) {
      type = Types.DECIMAL;
      value = value instanceof BigDecimal ? value : new BigDecimal(value.toString());
    } else if (value instanceof Boolean) {
      type = Types.BOOLEAN;
    } else if (value instanceof DateTimeValue) {
      type = Types.TIMESTAMP;
    } else if (value instanceof byte[]) {
      type = Types.BINARY;
    } else {
      type = Types.VARCHAR;
      value = value == null ? null : value.toString();
    }
    return new Value(type, value, null);
  }
}
