package LorbeVel;

public class DayOfWeekFunction2 extends BaseFormatter implements Formatter
{
	@Override
	public String formatValue(String input, String[] args) throws ConnectorException
	{
		try
		{
			String enc = null;
			if ((args != null) && (args.length > 0))
			{
				enc = args[0];
			}
			// shift the day of week down by one; a negative result becomes 6
			int d = StringUtils.parseDate(input, DateTimeValue.getDefault(), enc).getDayOfWeek() - 1;
			if (d < 0)
			{
				d = 6;
			}
			return StringUtils.dayName(d);
		}
		catch (Exception mse)
		{
			throw new ConnectorException(StringUtils.nameOf(this), StringUtils.errorMessage(mse));
		}
	}
}
