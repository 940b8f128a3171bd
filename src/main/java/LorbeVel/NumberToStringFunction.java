package LorbeVel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;

/**
 * Represents the STR function.
 * 
 * <p>The STR function converts a value to a string of a
 * specified length and decimal places.  It specifies how many characters of 
 * the number are displayed along with how many characters used for the decimal point.
 * The syntax for this version is:</p>
 * <p><em>STR(number [, length] [, decimals])</em></p>
 *
 */
public class NumberToStringFunction extends AbstractFunction 
{

  /**
   * Creates a STR function.
   */
  public NumberToStringFunction() 
  {
    // Takes one to three arguments; the result is VARCHAR.
    super("STR", Types.VARCHAR, 1, 3);
  }
  
  /**
   * Evaluates a STR function.
   * 
   * @param ctx     schema context or null
   * @param params  parameters (e.g. function arguments)
   * @return  function result
   * @throws Exception in case of an error
   */  
  @Override
  public Object evaluate(AbstractContext ctx, Object[] params) throws Exception  
  {
    // Perform argument checks
    if (!checkArgsAndNulls(params, true))
      return null;
    
    double num;
    // Obtain number
    try {
      num = FormatUtil.asDouble(params[0], 0.00d);
    } catch (Exception ex) {
      throw
        ErrorMessages4.createError(
          "Function", 
          ErrorMessages4.message("You must provide a number to convert."),
          new Object[0]);
    }
    
    // Obtain length 
    int length = 10;
    // The length defaults to 10. A length of 0 returns null.
    if (params.length > 1) {
      length = FormatUtil.asInt(params[1], 0);
      if (length < 0)
        throw
          ErrorMessages4.createError(
            "Function", ErrorMessages4.message
              ("You must specify a positive number for the length."),
            new Object[0]);
    }
            
    if (length == 0)
      return null;
    
    // Obtain decimal places
    int decimal = -1;
    if (params.length > 2) {
      decimal = FormatUtil.asInt(params[2], 0);
      if (decimal < 0)
        throw
          ErrorMessages4.createError(
            "Function", 
            ErrorMessages4.message
              ("You must provide a positive number for the decimal parameter."),
            new Object[0]);
      // More than 16 decimals is cut to 16.
      if (decimal > 16) decimal = 16;
    }
    String decimalStr; 

    // Get the sign
    String sign = "";
    // The sign takes one position of the length.
    if (num < 0) 
    {
       sign = "-";
       num = java.lang.Math.abs(num);
       // Step the length down by one to handle the negative sign
       length --;
    }

    // Get the number before the decimal
    long leftOfDecimal = toLong(java.lang.Math.floor(num));    
    // If the length is smaller than the whole of numbers, put stars
    String strFull = "";
    // Too many integer digits give stars that fill the remaining length. STR(12345, 3) returns
    // "***", and STR(-123, 3) returns "**" without the sign.
    if (toText(leftOfDecimal).length() > length) 
    {
       while (length -- > 0)  
           strFull += "*";
       return strFull;
    } 
    else 
    {
       decimalStr = toText(leftOfDecimal);
       length -= toText(leftOfDecimal).length();
    }
    // Decimal always appends  pad on the right.
    if (decimal > 0) 
    {
       // A point and at least one digit must fit; otherwise only the integer part is returned.
       // Without decimals the fraction is cut, not rounded: STR(12.7) returns "12".
       if (length > 1) 
       {
           length--;
           decimalStr += ".";
       } 
       else 
       {
           return sign + decimalStr;
       }
    }
    else
    {
      return sign + decimalStr;
    }
    
    // The fraction is rounded HALF_UP to the requested places. A result of 1 is a carry into the
    // integer part.
    double roundingDecimal =roundTo(decimal, num %1);
    if (roundingDecimal >= 1)
    {
      roundingDecimal -= 1;
      // A carry that adds a whole digit (9.996 to 10.00) takes one decimal place from the length.
      if (toText(leftOfDecimal + 1).length() > toText(leftOfDecimal).length() && --length < 1)
        return sign + toText(leftOfDecimal + 1);
      decimalStr = toText(leftOfDecimal + 1) + ".";
    }
    
    // Fewer decimals are shown when the length leaves less room.
    int decimalLength = java.lang.Math.min(length, decimal);
    // Adding 1 before scaling keeps leading zeros, and substring(1) drops that 1. A fraction of
    // 0.05 at two places gives 105, then "05". STR(2.5, 5, 1) returns "2.5".
    String trimmedDecimal = 
      (toText(
        toLong(
          (roundingDecimal + 1) * java.lang.Math.pow(10, decimalLength)))).substring(1);
    decimalStr += trimmedDecimal;
    
    // Done    
    return (sign + decimalStr);

  }
  
  /**
   * longValue truncates toward zero.
   */
  private static long toLong(double in)
  {
    Double d = new Double(in);
    return d.longValue();
  }
  
  private static String toText(long val)
  {
    return "" + val;
  } 
	 
  private static double roundTo(int decimalPlace, double in) 
                                                    {
        // new BigDecimal(double) takes the exact binary value, so rounding applies to that value
        // and not to the decimal literal.
        BigDecimal bd = new BigDecimal(in);
        bd = bd.setScale(decimalPlace, RoundingMode.HALF_UP);
        return bd.doubleValue();

  }
}
