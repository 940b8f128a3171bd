package LorbeVel;

import java.math.BigDecimal;

public class AbsFunction extends BaseFormatter implements Formatter {

	@Override
	public String formatValue(String value, String[] options) throws ODataException {
		// An unparsable value parses as zero.
		return Decimals.format(Decimals.parse(value, BigDecimal.ZERO).abs());
	}

}
