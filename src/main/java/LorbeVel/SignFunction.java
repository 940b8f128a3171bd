package LorbeVel;

/**
 * This class implements an SQL function.
 *  
 * The signature of this function is:
 * <pre>
 * <code>SIGN(<em>number</em>)</code>
 * </pre>
 * The SIGN function returns an indicator of the sign of a numeric value. The
 * function returns -1 when the numeric argument is negative, 0 when the numeric 
 * value is 0, and +1 when the numeric value is positive.<br> 
 */

public class SignFunction
  extends AbstractFunction
{
  /**
   * Creates a new instance of <code>SignFunction</code>.
   */
  public SignFunction()
  {
    // Name "SIGN" with exactly one argument.
    super("SIGN", 4, 1, 1);
  }

  /**
   * Executes this function. The SIGN function returns an indicator of the sign
   * of a numeric value. The function returns -1 when the numeric argument is negative, 
   * 0 when the numeric value is 0, and +1 when the numeric value is positive.
   * 
   * The parameter <em>args</em> is Object[]. <em>args[0]</em> holds the numeric value.
   * e.g. SIGN(-12) returns -1.
   * 
   * @param context the runtime context used for this query.
   * @param args the arguments of this function.
   * @return An Integer with the Sign of the numeric value passed, or null for a null argument. 
   * @exception Exception For invalid arguments and unexpected errors.
   */
  @Override
  public Object evaluate(AbstractContext context,
                         Object[] args) throws Exception
  {
    checkArgs(args);
    
    if(isNullValue(args[0])){
      return null;
    }
    
    // A NaN value is neither zero nor negative, so it returns 1.
    double number = FormatUtil.toDouble(args[0], 1.0);
    
    // Negative zero compares equal to 0, so it returns 0 and not -1.
    if (number == 0) {
      return 0;
    } else if (number < 0) {
      return -1;
    } else {
      return 1;
    }
  }
}
