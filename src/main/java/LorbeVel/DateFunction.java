package LorbeVel;

/**
 * Returns null if the argument cannot be converted to a date.
 */
public class DateFunction extends AbstractFunction
{
	public DateFunction()
	{
		super("DATE", 91, 1, 1);
	}

	@Override
	public Object evaluate(AbstractContext globals, Object[] args) throws Exception
	{
		// A DateTimeValue argument is used as is; anything else goes through FormatUtil, and a
		// conversion failure yields null instead of an error.
		checkArgs(args);
		DateTimeValue val = null;

		if (args[0] instanceof DateTimeValue)
			val = (DateTimeValue) args[0];
		else
		{
			try
			{
				val = FormatUtil.toDateTime(args[0], (DateTimeValue) null);

			}
			catch (Exception e)
			{
				// one possible reason for exception is that the date string is in
				// inappropriate format
				// we return null
			}
		}


		if (val == null)
			return null;

		// keep only year, month and day
		DateTimeValue result = new DateTimeValue(val.getYear(), val.getMonth(), val.getDay());
		// The result keeps only year, month and day, so a time part in the argument is dropped.
		result.setType(1);
		return result;
	}
}
