package LorbeVel;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * TRUNC(number[, decimals]): the number cut to the given decimals (0 when left out).
 */
public class TruncFunction extends AbstractFunction {
  public TruncFunction() {
    super("TRUNC", 3, 1, 2);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (isNullValue(args[0])) {
      return null;
    }
    BigDecimal value = sharedContext.getBigDecimal(args[0], BigDecimal.ZERO);
    int decimals = args.length > 1 && !isNullValue(args[1]) ? FormatUtil.toInt(args[1], 0) : 0;
    return value.setScale(decimals, RoundingMode.DOWN);
  }
}
