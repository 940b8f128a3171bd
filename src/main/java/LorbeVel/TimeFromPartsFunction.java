package LorbeVel;

public class TimeFromPartsFunction extends AbstractFunction{

	public TimeFromPartsFunction() {
		super("TIMEFROMPARTS", 92, 5, 5);		
	}

	@Override
	public Object evaluate(AbstractContext context, Object[] args) throws Exception {
		/*
		 * Returns a time value for the specified hour, minute, second, fractions, and precision. 
		 * The precision specifies the units of the fractional seconds
		 */
		int hour = 0, minute = 0, second = 0, fraction = 0, precision = 0;
		String dateTime = null;
				
		// FormatUtil.toInt is given 0 as its second argument when an argument cannot be read.
		checkArgs(args);
		
		try {
			hour = FormatUtil.toInt(args[0], 0);
		} catch (Exception e) {
			throw ErrorMessages4.createError("Function", ErrorMessages4.format("Hour is not a valid value."), new Object[0]);
		}
		
		try {
			minute = FormatUtil.toInt(args[1], 0);
		} catch (Exception e) {
			throw ErrorMessages4.createError("Function", ErrorMessages4.format("Minutes is not a valid value."), new Object[0]);
		}
		
		try {
			second = FormatUtil.toInt(args[2], 0);
		} catch (Exception e) {
			throw ErrorMessages4.createError("Function", ErrorMessages4.format("Seconds is not a valid value."), new Object[0]);
		}
		
		try {
			fraction = FormatUtil.toInt(args[3], 0);
		} catch (Exception e) {
			throw ErrorMessages4.createError("Function", ErrorMessages4.format("Fraction is not valid."), new Object[0]);
		}
		
		try {
			precision = FormatUtil.toInt(args[4], 0);
		} catch (Exception e) {
			throw ErrorMessages4.createError("Function", ErrorMessages4.format("Precision parameter is not valid."), new Object[0]);
		}
		
		// check whether parameters fall into valid ranges
        if (!(hour >= 0 && hour <= 23))
        	throw ErrorMessages4.createError("Function", ErrorMessages4.format("Value of hour does not fall into the valid range."), new Object[0]);
        if (!(minute >= 0 && minute <= 59))
        	throw ErrorMessages4.createError("Function", ErrorMessages4.format("Value of minute does not fall into the valid range."), new Object[0]);
        if (!(second >= 0 && second <= 59))
        	throw ErrorMessages4.createError("Function", ErrorMessages4.format("Value of seconds does not fall into the valid range."), new Object[0]);
        // The precision range 0 to 7 is the number of fraction digits kept.
        if (!(precision >= 0 && precision <= 7))
        	throw ErrorMessages4.createError("Function", ErrorMessages4.format("Value of precision does not fall into the valid range."), new Object[0]);

        // check the fraction digits against the given precision
        dateTime = fraction + "";
        if (precision < dateTime.length() && fraction != 0) {
            throw ErrorMessages4.createError("Function", ErrorMessages4.format("Value of fraction does not fall into the valid range."), new Object[0]);
        }

		// The date part is fixed at 1970-01-01; only the time fields carry meaning.
		DateTimeValue result = new DateTimeValue(1970, 1, 1, hour, minute, second);
		// the fraction counts units of 10^-precision seconds
		result.setNanos((int) (fraction * (long) Math.pow(10, 9 - precision)));
		result.setTypeCode(2);
		return result;
	}

}
