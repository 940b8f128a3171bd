package LorbeVel;

public class SmallDateTimeFromPartsFunction extends FunctionBase 
{
	public SmallDateTimeFromPartsFunction()
	{
		// Takes exactly five arguments: year, month, day, hour and minutes; seconds are always 0.
		super("SMALLDATETIMEFROMPARTS", 93,5,5);
	}

	@Override
	public Object evaluate(AbstractContext parser,Object[] args) throws Exception
	{ 
		checkArgs(args);
		int year = 0;
		// Each conversion failure is reported with the name of its own part.
		try
		{
			year = sharedContext.getInt(args[0],0);
		}
		catch(Exception e)
		{
			throw ErrorFactory.createError("Function",ErrorFactory.message("Year is not a valid value."));
		}
		
		int month = 0;
		try
		{
			month = sharedContext.getInt(args[1],0);
		}
		catch(Exception e)
		{
			throw ErrorFactory.createError("Function",ErrorFactory.message("Month is not a valid value."));
		}
		
		int day = 0;
		try
		{
			day = sharedContext.getInt(args[2],0);
		}
		catch(Exception e)
		{
			throw ErrorFactory.createError("Function",ErrorFactory.message("Day is not a valid value."));
		}
		
		int hour = 0;
		try
		{
			hour = sharedContext.getInt(args[3],0);
		}
		catch(Exception e)
		{
			throw ErrorFactory.createError("Function",ErrorFactory.message("Hour is not a valid value."));
		}
		
		int minutes = 0;
		try
		{
			minutes = sharedContext.getInt(args[4],0);
		}
		catch(Exception e)
		{
			throw ErrorFactory.createError("Function",ErrorFactory.message("Minutes is not a valid value."));
		}
		
		if (year < 0)
			throw ErrorFactory.createError("Function",ErrorFactory.message("Year is not a valid value."));
		
		if (month < 1 || month > 12)
			throw ErrorFactory.createError("Function",ErrorFactory.message("Month is not a valid value."));
		
		// Day is checked only against 1 to 31, not against the length of the given month.
		if (day < 1 || day > 31)
			throw ErrorFactory.createError("Function",ErrorFactory.message("Day is not a valid value."));
		
		if (hour < 0 || hour > 23)
			throw ErrorFactory.createError("Function",ErrorFactory.message("Hour is not a valid value."));
		
		if (minutes < 0 || minutes > 59)
			throw ErrorFactory.createError("Function",ErrorFactory.message("Minutes is not a valid value."));
		
		return new DateTimeValue(year, month,day,hour, minutes, 0);
	}
}
