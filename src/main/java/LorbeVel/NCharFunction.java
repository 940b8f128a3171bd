package LorbeVel;

import java.sql.Types;

/**
 * NCHAR(code): the Unicode character of a code point; null for an invalid code.
 */
public class NCharFunction extends AbstractFunction {
  public NCharFunction() {
    super("NCHAR", Types.VARCHAR, 1, 1);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (isNullValue(args[0])) {
      return null;
    }
    int code = FormatUtil.toInt(args[0], -1);
    return Character.isValidCodePoint(code) ? new String(Character.toChars(code)) : null;
  }
}
