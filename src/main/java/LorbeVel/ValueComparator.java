package LorbeVel;

import java.math.BigDecimal;

/**
 * Evaluates one comparison operator on two operands and returns Boolean true, Boolean false, or
 * null when the result is unknown because an operand is null.
 */
public final class ValueComparator implements ConditionEvaluator {
   private final DefaultValueConverter converter;
   private final boolean caseSensitive;

   public ValueComparator(ValueConverter valueConverter, boolean caseSensitive) {
      this.converter = new DefaultValueConverter(valueConverter);
      this.caseSensitive = caseSensitive;
   }

   @Override
   public Object evaluate(Object left, Object right, ComparisonOperator operator) throws Exception {
      // EQUAL, NOT_EQUAL, SMALLER, BIGGER and their inclusive forms yield null when either side is
      // null; IS, IS_NOT, CONTAINS and LIKE always yield a Boolean.
      switch (operator) {
         case EQUAL:
            return this.equalsOp(left, right);
         case NOT_EQUAL:
            Object equal = this.equalsOp(left, right);
            // The null from equalsOp is passed through so that an unknown result stays unknown
            // rather than turning into true.
            return equal == null ? equal : !(Boolean)equal;
         case SMALLER:
            return this.lessThan(left, right, false);
         case BIGGER:
            return this.greaterThan(left, right, false);
         case CONTAINS:
            return this.contains2(left, right);
         case LIKE:
            return this.like(left, right);
         case BIGGER_EQUAL:
            return this.greaterThan(left, right, true);
         case SMALLER_EQUAL:
            return this.lessThan(left, right, true);
         case IN:
            return this.inOp(left, right);
         case NOT_IN:
            return this.notIn(left, right);
         case DISTINCT_FROM:
            return this.distinctFrom(left, right);
         case NOT_DISTINCT_FROM:
            return this.notDistinctFrom(left, right);
         case IS:
            return this.isOp(left, right);
         case IS_NOT:
            // isOp never returns null, so negating it is always defined.
            return !this.isOp(left, right);
         default:
            return false;
      }
   }

   // 1 = text, 2 = integral or boolean, 3 = floating point, 4 and 5 = date-time values,
   // 6 = decimal, 7 = special type (never matched)
   private int compareType(Object left, Object right) {
      // Booleans are checked first, so a Boolean against any other value is compared as a long
      // through the converter.
      if (this.isBoolean(left) || this.isBoolean(right)) {
         return 2;
      } else if (!this.isSingleValueResult(left) && !this.isSingleValueResult(right)) {
         if (!this.isResultSet(left) && !this.isResultSet(right)) {
            if (!this.isDecimal(left) && !this.isDecimal(right)) {
               if (!this.isFloating(left) && !this.isFloating(right)) {
                  if (!this.isSpecialType(left) && !this.isSpecialType(right)) {
                     // Text is the fallback: any pair with no integral, floating, decimal, date or
                     // Boolean side is compared as strings.
                     return !this.isIntegral(left) && !this.isIntegral(right) ? 1 : 2;
                  } else {
                     return 7;
                  }
               } else {
                  return 3;
               }
            } else {
               return 6;
            }
         } else {
            return 4;
         }
      } else {
         return 5;
      }
   }

   /**
    * Always false, so compareType never returns 7 as written.
    */
   private boolean isSpecialType(Object value) {
      return false;
   }

   private boolean isIntegral(Object value) {
      return value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte;
   }

   private boolean isFloating(Object value) {
      return value instanceof Double || value instanceof Float;
   }

   private boolean isDecimal(Object value) {
      return value instanceof BigDecimal;
   }

   private boolean isSingleValueResult(Object value) {
      return value instanceof DateTimeValue && ((DateTimeValue)value).getKind() == 1;
   }

   private boolean isResultSet(Object value) {
      return value instanceof DateTimeValue;
   }

   private boolean isBoolean(Object value) {
      return value instanceof Boolean;
   }

   /**
    * Returns null when either side is null, so callers can tell unknown from false.
    */
   private Object equalsOp(Object left, Object right) throws Exception {
      if (left != null && right != null) {
         int type = this.compareType(left, right);
         if (type == 1) {
            String leftText = this.converter.getString(left, "");
            String rightText = this.converter.getString(right, "");
            // Case sensitivity comes from the constructor flag and applies to every text
            // comparison.
            return this.caseSensitive ? StringUtils.equalsExact(leftText, rightText) : StringUtils.equalsIgnoreCase(leftText, rightText);
         } else if (type == 2) {
            // Both sides are read as long, so 1.5 against an Integer never lands here; a Boolean
            // paired with an Integer is converted by the converter.
            long leftLong = this.converter.getLong(left, 0L);
            long rightLong = this.converter.getLong(right, 0L);
            return leftLong == rightLong;
         } else if (type == 6) {
            BigDecimal leftDecimal = this.converter.getBigDecimal(left, new BigDecimal(0));
            BigDecimal rightDecimal = this.converter.getBigDecimal(right, new BigDecimal(0));
            // compareTo ignores scale, so 1.0 and 1.00 count as equal, unlike BigDecimal.equals.
            return leftDecimal.compareTo(rightDecimal) == 0;
         } else if (type == 7) {
            // Returns Integer 0, not a Boolean; a caller casting the result to Boolean would fail,
            // so this branch must stay unreachable while isSpecialType is false.
            return 0;
         } else if (type == 3) {
            double leftDouble = this.converter.getDouble(left, 0.0D);
            double rightDouble = this.converter.getDouble(right, 0.0D);
            // Plain double equality: NaN never equals itself, and 0.0 equals -0.0.
            return leftDouble == rightDouble;
         } else if (type == 5) {
            // Kind-1 values are read through getDateTimeCopy, other DateTimeValues through
            // getDateTimeValue; a failed conversion on either side gives false, not null.
            DateTimeValue leftValue = this.converter.getDateTimeCopy(left, null);
            DateTimeValue rightValue = this.converter.getDateTimeCopy(right, null);
            if(leftValue == null || rightValue == null) {
               return false;
            } else {
               return leftValue.getTime() == rightValue.getTime();
            }
         } else if (type == 4) {
            DateTimeValue leftValue = this.converter.getDateTimeValue(left, (DateTimeValue)null);
            DateTimeValue rightValue = this.converter.getDateTimeValue(right, (DateTimeValue)null);
            if(leftValue == null || rightValue == null) {
               return false;
            } else {
               return leftValue.getTime() == rightValue.getTime();
            }
         } else {
            // Only reached for types outside 1 to 7, compared by reference.
            return left == right;
         }
      } else {
         return null;
      }
   }

   /**
    * Mirror of lessThan with the direction reversed; the two must stay in step.
    */
   private Object greaterThan(Object left, Object right, boolean inclusive) throws Exception {
      if (left != null && right != null) {
         int type = this.compareType(left, right);
         if (type == 1) {
            String leftText = this.converter.getString(left, "");
            String rightText = this.converter.getString(right, "");
            if (!this.caseSensitive) {
               // Both sides are normalised before compareTo so ordering ignores case when
               // caseSensitive is false.
               leftText = StringUtils.normalizeCase(leftText);
               rightText = StringUtils.normalizeCase(rightText);
            }

            // String.compareTo orders by UTF-16 code unit, so "B" sorts before "a" in
            // case-sensitive mode.
            return inclusive?leftText.compareTo(rightText) >= 0:leftText.compareTo(rightText) > 0;
         } else if (type == 2) {
            long leftLong = this.converter.getLong(left, 0L);
            long rightLong = this.converter.getLong(right, 0L);
            return inclusive?leftLong >= rightLong:leftLong > rightLong;
         } else if (type == 6) {
            BigDecimal leftDecimal = this.converter.getBigDecimal(left, new BigDecimal(0));
            BigDecimal rightDecimal = this.converter.getBigDecimal(right, new BigDecimal(0));
            return inclusive?leftDecimal.compareTo(rightDecimal) >= 0:leftDecimal.compareTo(rightDecimal) > 0;
         } else if (type == 7) {
            return 0;
         } else if (type == 3) {
            double leftDouble = this.converter.getDouble(left, 0.0D);
            double rightDouble = this.converter.getDouble(right, 0.0D);
            return inclusive?leftDouble >= rightDouble:leftDouble > rightDouble;
         } else if (type != 4 && type != 5) {
            return false;
         } else {
            DateTimeValue leftValue = type == 4?this.converter.getDateTimeValue(left, (DateTimeValue)null):this.converter.getDateTimeCopy(left, null);
            DateTimeValue rightValue = type == 4?this.converter.getDateTimeValue(right, (DateTimeValue)null):this.converter.getDateTimeCopy(right, null);
            if (leftValue != null && rightValue != null) {
               long leftTime = leftValue.getTime();
               long rightTime = rightValue.getTime();
               return inclusive?leftTime >= rightTime:leftTime > rightTime;
            } else {
               return false;
            }
         }
      } else {
         return null;
      }
   }

   /**
    * Mirror of greaterThan with the direction reversed; the two must stay in step.
    */
   private Object lessThan(Object left, Object right, boolean inclusive) throws Exception {
      if (left != null && right != null) {
         int type = this.compareType(left, right);
         if (type == 1) {
            String leftText = this.converter.getString(left, "");
            String rightText = this.converter.getString(right, "");
            if (!this.caseSensitive) {
               leftText = StringUtils.normalizeCase(leftText);
               rightText = StringUtils.normalizeCase(rightText);
            }

            return inclusive?leftText.compareTo(rightText) <= 0:leftText.compareTo(rightText) < 0;
         } else if (type == 2) {
            long leftLong = this.converter.getLong(left, 0L);
            long rightLong = this.converter.getLong(right, 0L);
            return inclusive?leftLong <= rightLong:leftLong < rightLong;
         } else if (type == 6) {
            BigDecimal leftDecimal = this.converter.getBigDecimal(left, new BigDecimal(0));
            BigDecimal rightDecimal = this.converter.getBigDecimal(right, new BigDecimal(0));
            return inclusive?leftDecimal.compareTo(rightDecimal) <= 0:leftDecimal.compareTo(rightDecimal) < 0;
         } else if (type == 7) {
            return 0;
         } else if (type == 3) {
            double leftDouble = this.converter.getDouble(left, 0.0D);
            double rightDouble = this.converter.getDouble(right, 0.0D);
            return inclusive?leftDouble <= rightDouble:leftDouble < rightDouble;
         } else if (type != 4 && type != 5) {
            return false;
         } else {
            DateTimeValue leftValue = type == 4?this.converter.getDateTimeValue(left, (DateTimeValue)null):this.converter.getDateTimeCopy(left, null);
            DateTimeValue rightValue = type == 4?this.converter.getDateTimeValue(right, (DateTimeValue)null):this.converter.getDateTimeCopy(right, null);
            if (leftValue != null && rightValue != null) {
               long leftTime = leftValue.getTime();
               long rightTime = rightValue.getTime();
               return inclusive?leftTime <= rightTime:leftTime < rightTime;
            } else {
               return false;
            }
         }
      } else {
         return null;
      }
   }

   /**
    * Unlike the ordering methods, a null operand yields false here, not null, since the type is
    * not text-only... text with no matching type returns false.
    */
   private boolean contains2(Object left, Object right) throws Exception {
      if (left == null || right == null) {
         return false;
      }
      int type = this.compareType(left, right);
      if (type == 1) {
         String leftText = this.converter.getString(left, "");
         String rightText = this.converter.getString(right, "");
         // An empty right-hand text is contained in every string, so it matches anything.
         return this.caseSensitive?leftText.contains(rightText):StringUtils.normalizeCase(leftText).contains(StringUtils.normalizeCase(rightText));
      } else {
         return false;
      }
   }

   /**
    * The right operand is a LIKE pattern converted by StringUtils.toLikePattern before glob
    * matching.
    */
   private boolean like(Object left, Object right) throws Exception {
      int type = this.compareType(left, right);
      if (type == 1) {
         String leftText = this.converter.getString(left, "");
         String pattern = this.converter.getString(right, "");
         return this.caseSensitive?GlobMatcher.matches(leftText, StringUtils.toLikePattern(pattern)):GlobMatcher.matchesIgnoreCase(leftText, StringUtils.toLikePattern(pattern));
      } else {
         return false;
      }
   }

   /**
    * Follows SQL IN: true on the first match, null when nothing matched but some comparison was
    * unknown, otherwise false.
    */
   private Object inOp(Object left, Object right) throws Exception {
      if (left == null) {
         return null;
      } else {
         boolean hasNull = false;
         if (right instanceof Object[]) {
            Object[] candidates = (Object[])right;
            int count = candidates.length;

            for(int index = 0; index < count; ++index) {
               Object candidate = candidates[index];
               Object result = this.equalsOp(left, candidate);
               if (result == null) {
                  hasNull = true;
               } else if ((Boolean)result) {
                  return true;
               }
            }

            // An empty array gives false, not null.
            return hasNull?null:false;
         } else {
            // A right operand that is not an Object array, including null, counts as no match.
            return false;
         }
      }
   }

   /**
    * Follows SQL NOT IN: false on the first match, null when nothing matched but some comparison
    * was unknown, otherwise true.
    */
   private Object notIn(Object left, Object right) throws Exception {
      if (left == null) {
         return null;
      } else {
         boolean unknown = false;
         if(right instanceof Object[]) {
            Object[] candidates = (Object[])right;
            int count = candidates.length;

            for(int index = 0; index < count; ++index) {
               Object candidate = candidates[index];
               Object result = this.equalsOp(left, candidate);
               if(result == null) {
                  unknown = true;
               } else if(((Boolean)result).booleanValue()) {
                  return false;
               }
            }

            return unknown?null:true;
         } else {
            // A right operand that is not an Object array, including null, yields true.
            return true;
         }
      }
   }

   /**
    * IS accepts only a null or Boolean right operand; anything else is false.
    */
   private boolean isOp(Object left, Object right) throws Exception {
      if (right == null) {
         return left == null;
      } else if (right instanceof Boolean) {
         // The left side is converted to a flag with false as default, so a null left compared
         // against false gives true.
         boolean leftFlag = this.converter.getBoolean(left, false);
         boolean rightFlag = this.converter.getBoolean(right, false);
         return leftFlag == rightFlag;
      } else {
         return false;
      }
   }

   /**
    * Two nulls are not distinct, one null is distinct; otherwise the negated equality result.
    */
   private Object distinctFrom(Object left, Object right) throws Exception {
      if (left == null && right == null) {
         return false;
      } else if (left != null && right != null) {
         Object result = this.equalsOp(left, right);
         return result instanceof Boolean ? (!(Boolean)result?Boolean.TRUE:Boolean.FALSE) : result;
      } else {
         return true;
      }
   }

   private Object notDistinctFrom(Object left, Object right) throws Exception {
      if (left == null && right == null) {
         return true;
      } else {
         // One null side gives false, never null.
         return left != null && right != null?this.equalsOp(left, right):false;
      }
   }
}
