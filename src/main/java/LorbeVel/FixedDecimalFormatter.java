package LorbeVel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

public class FixedDecimalFormatter extends BaseFormatter implements Formatter {
    @Override
    public String formatValue(String input, String[] args) throws ConnectorException {
        // Defaults to 2 fraction digits; a negative count skips rounding and uses the NumberFormat
        // default.
        int digits = 2;
        if (args != null && args.length > 0) {
            digits = StringUtils.parseInt(args[0], digits);
        }

        // Input that is not a number formats as zero.
        BigDecimal num = Numbers.toBigDecimal(input, BigDecimal.ZERO);
        NumberFormat fmt = NumberFormat.getInstance(Locale.US);
        if (digits >= 0) {
            fmt.setMaximumFractionDigits(digits);
            fmt.setMinimumFractionDigits(digits);
            // Rounds half up before formatting, e.g. 2.345 with 2 digits gives "2.35"; US grouping
            // adds commas, e.g. "1,234.50".
            num = num.setScale(digits, RoundingMode.HALF_UP);
        }

        return fmt.format(num);
    }
}
