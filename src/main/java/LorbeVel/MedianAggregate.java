package LorbeVel;

import java.math.BigDecimal;
import java.util.Arrays;

public class MedianAggregate implements Formatter {
  @Override
  public String format(String[] params, String[] config)
      throws ODataException {
    BigDecimal total = BigDecimal.ZERO;
    // Unparseable entries count as zero. Empty params gives an empty result.
    BigDecimal[] values = new BigDecimal[params == null ? 0 : params.length];

    for (int i = 0; params != null && i < params.length; i++) {
      values[i] = Numbers.parseDecimal(params[i], BigDecimal.ZERO);
    }
    Arrays.sort(values);
    if (values.length == 0) {
      return "";
    }
    BigDecimal median = null;
    if (values.length % 2 == 1) {
      median = values[(values.length - 1) / 2];
    } else {
      int h = values.length / 2;
      // For example, {1, 2, 3, 4} gives (2 + 3) / 2 = 2.5. The divide is exact, which works
      // because halving always terminates.
      median = values[h - 1].add(values[h]).divide(BigDecimal.valueOf(2));
    }
    return Numbers.formatDecimal(median);
  }
}
