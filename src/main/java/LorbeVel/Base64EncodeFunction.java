package LorbeVel;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * BASE64_ENCODE(value): a binary value, or text as UTF-8, in Base64.
 */
public class Base64EncodeFunction extends AbstractFunction {
  public Base64EncodeFunction() {
    super("BASE64_ENCODE", 12, 1, 1);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (isNullValue(args[0])) {
      return null;
    }
    byte[] data = args[0] instanceof byte[] ? (byte[]) args[0] : FormatUtil.asString(args[0], "").getBytes(StandardCharsets.UTF_8);
    return Base64.getEncoder().encodeToString(data);
  }
}
