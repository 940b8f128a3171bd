package LorbeVel;

import java.sql.Types;

/**
* Replaces all the lower-case characters in the string to upper-case characters.
*/
public class UpperFunction extends FunctionBase
{
  public UpperFunction()
  {
    super("UPPER", Types.VARCHAR, 1, 1);
  }

  /**
  * Replaces all the lower-case characters in the string to upper-case characters.
  * @param args A parameter list. The first is the string to operate on.
  */
  @Override
  public java.lang.Object evaluate(AbstractContext ev, Object[] args) throws Exception
  {
    checkArgs(args);
    // Null input gives null rather than an empty string.
    if (isNullValue(args[0])) return null;

    // toUpperCase uses the default locale, so the result can vary with the platform locale.
    return FormatUtil.asString(args[0], "").toUpperCase();
  }
}
