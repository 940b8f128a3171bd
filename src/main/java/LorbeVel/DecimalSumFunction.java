package LorbeVel;

import java.math.BigDecimal;

public class DecimalSumFunction implements Formatter
{
	@Override
	public String format(String[] values, String[] types)
		throws ODataException
	{
		BigDecimal sum = BigDecimal.ZERO;
		for (int i = 0; i < values.length; i++)
		{
			// Values that cannot be parsed count as zero; for example "2", "x", "3.5" sum to 5.5.
			BigDecimal value = Decimals.toBigDecimal(values[i], BigDecimal.ZERO);
			sum = sum.add(value);
		}
		return Decimals.format(sum);
	}
}
