package LorbeVel;

import java.sql.Types;

/**
 * Represents the OCTET_LENGTH() function. 
 *
 */
public class OctetLengthFunction extends AbstractFunction 
{

  /**
   * Creates an OCTET_LENGTH() function.
   */
  public OctetLengthFunction() 
  {
    // Takes exactly one argument; the result is INTEGER.
    super("OCTET_LENGTH", Types.INTEGER, 1, 1);
  }
  
  /**
   * Evaluates a OCTET_LENGTH() function.
   * 
   * @param ctx schema context or null
   * @param params parameters (e.g. function arguments)
   * @return function result
   * @throws Exception in case of an error
   */
  @Override
  public Object evaluate(AbstractContext ctx, Object[] params) throws Exception 
  {
    // Perform argument checks
    checkArgs(params);
    
    // Check if null parameters are passed
    if (isNullValue(params[0]))
      return null;
    
    // Convert to string
    String str = FormatUtil.asString(params[0], "");
    
    // Return octet length
    try {
      // A null argument has already returned null. Any other value is counted as a string, and a
      // failure is reported as a conversion to BINARY naming the argument's class.
      return TextUtils.octetLength((CharSequence) str);
    } catch (Exception ex) {
      throw
        ErrorMessages4.createError(
          "Function", 
          ErrorMessages4.format
            ("It doesn't support to convert the '{0}' to '{1}'.", 
              new Object[] {params[0].getClass().toString(), "BINARY"}),
          new Object[0]);
    }

  }
      
}
