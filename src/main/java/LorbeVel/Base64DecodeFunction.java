package LorbeVel;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * BASE64_DECODE(text): the bytes that Base64 text stands for, read as UTF-8 text.
 */
public class Base64DecodeFunction extends AbstractFunction {
  public Base64DecodeFunction() {
    super("BASE64_DECODE", 12, 1, 1);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (isNullValue(args[0])) {
      return null;
    }
    byte[] data = Base64.getMimeDecoder().decode(FormatUtil.asString(args[0], ""));
    return new String(data, StandardCharsets.UTF_8);
  }
}
