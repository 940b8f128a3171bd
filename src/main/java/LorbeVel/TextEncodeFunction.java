package LorbeVel;

import java.nio.charset.Charset;

/**
 * TEXT_ENCODE(text, charset): the text's bytes in the named charset; the counterpart of TEXT_DECODE.
 */
public class TextEncodeFunction extends AbstractFunction {
  public TextEncodeFunction() {
    super("TEXT_ENCODE", -2, 2, 2);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (!checkArgsAndNulls(args, true)) {
      return null;
    }
    return FormatUtil.asString(args[0], "").getBytes(Charset.forName(FormatUtil.asString(args[1], "")));
  }
}
