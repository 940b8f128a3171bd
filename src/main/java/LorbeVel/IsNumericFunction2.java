package LorbeVel;

public class IsNumericFunction2
  extends AbstractFunction
{
  public IsNumericFunction2()
  {
    super("ISNUMERIC", 4, 1, 1);
  }
  
  @Override
  public Object evaluate(AbstractContext context, Object[] args)
    throws Exception
  {
    checkArgs(args);
    
    String str = FormatUtil.asString(args[0], null);
    // A value with a leading zero followed by another digit counts as non-numeric, so "007" returns 0.
    if ((str == null) || (str.length() == 0) || (str.startsWith("0") && str.length() > 1 && str.charAt(1) != '.')) {
      return Integer.valueOf(0);
    }
    boolean foundDecimal = false;
    // A leading minus is skipped, so "-" alone returns 1 and so does ".".
    for (int i = str.startsWith("-") ? 1 : 0; i < str.length(); i++) {
      if (str.charAt(i) == '.') {
        if (foundDecimal) {
          return Integer.valueOf(0);
        }
        foundDecimal = true;
      } else if (!Character.isDigit(str.charAt(i))) {
        return Integer.valueOf(0);
      }
    }
    return Integer.valueOf(1);
  }
}
