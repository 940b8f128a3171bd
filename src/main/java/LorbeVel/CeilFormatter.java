package LorbeVel;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CeilFormatter extends BaseFormatter implements Formatter
{

	@Override
	public String formatValue(String attribute, String[] options) throws ConnectorException
	{
		// Text that cannot be parsed is taken as zero. Values round toward positive infinity: 2.1
		// gives 3 and -2.9 gives -2.
		return Numbers.format(Numbers.parseDecimal(attribute, BigDecimal.ZERO).setScale(0, RoundingMode.CEILING));
	}
	
}
