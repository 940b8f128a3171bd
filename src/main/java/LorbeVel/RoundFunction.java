package LorbeVel;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * ROUND(number, length[, function]): rounded half up to length decimals (a negative length rounds left of
 * the point); a non-zero function truncates instead.
 */
public class RoundFunction extends AbstractFunction {
  public RoundFunction() {
    super("ROUND", 3, 2, 3);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    if (isNullValue(args[0])) {
      return null;
    }
    BigDecimal value = sharedContext.getBigDecimal(args[0], BigDecimal.ZERO);
    int length = isNullValue(args[1]) ? 0 : FormatUtil.toInt(args[1], 0);
    boolean truncate = args.length > 2 && !isNullValue(args[2]) && FormatUtil.toInt(args[2], 0) != 0;
    BigDecimal result = value.setScale(length, truncate ? RoundingMode.DOWN : RoundingMode.HALF_UP);
    // The result keeps the input's decimals, so ROUND(1.256, 1) gives 1.300.
    return value.scale() > result.scale() ? result.setScale(Math.max(value.scale(), 0)) : result;
  }
}
