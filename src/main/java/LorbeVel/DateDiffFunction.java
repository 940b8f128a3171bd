package LorbeVel;

import java.util.Hashtable;

public class DateDiffFunction extends FunctionBase implements Formatter {
	/**
	 * Several aliases map to one code; keys are lower case because the date part is lower-cased
	 * before lookup.
	 */
	private static Hashtable DATE_PART_CODES = new Hashtable();

	static {
		DATE_PART_CODES.put("year", new Integer(0));
		DATE_PART_CODES.put("yy", new Integer(0));
		DATE_PART_CODES.put("yyyy", new Integer(0));
		DATE_PART_CODES.put("quarter", new Integer(1));
		DATE_PART_CODES.put("qq", new Integer(1));
		DATE_PART_CODES.put("q", new Integer(1));
		DATE_PART_CODES.put("month", new Integer(2));
		DATE_PART_CODES.put("mm", new Integer(2));
		DATE_PART_CODES.put("m", new Integer(2));
		DATE_PART_CODES.put("dayofyear", new Integer(3));
		DATE_PART_CODES.put("dy", new Integer(3));
		// "y" means day of year here, not year.
		DATE_PART_CODES.put("y", new Integer(3));
		DATE_PART_CODES.put("day", new Integer(4));
		DATE_PART_CODES.put("dd", new Integer(4));
		DATE_PART_CODES.put("d", new Integer(4));
		DATE_PART_CODES.put("week", new Integer(5));
		DATE_PART_CODES.put("wk", new Integer(5));
		DATE_PART_CODES.put("ww", new Integer(5));
		DATE_PART_CODES.put("weekday", new Integer(6));
		DATE_PART_CODES.put("dw", new Integer(6));
		DATE_PART_CODES.put("hour", new Integer(7));
		DATE_PART_CODES.put("hh", new Integer(7));
		DATE_PART_CODES.put("minute", new Integer(8));
		DATE_PART_CODES.put("mi", new Integer(8));
		DATE_PART_CODES.put("n", new Integer(8));
		DATE_PART_CODES.put("second", new Integer(9));
		DATE_PART_CODES.put("ss", new Integer(9));
		DATE_PART_CODES.put("s", new Integer(9));
		DATE_PART_CODES.put("millisecond", new Integer(10));
		DATE_PART_CODES.put("ms", new Integer(10));
		DATE_PART_CODES.put("microsecond", new Integer(11));
		DATE_PART_CODES.put("mcs", new Integer(11));
		DATE_PART_CODES.put("nanosecond", new Integer(12));
		DATE_PART_CODES.put("ns", new Integer(12));
	}

	@Override
	public String evaluate(String[] params) throws ConnectorException {
		// Parameters are ordered as date part, start and end.
		if (params.length != 3) {
			throw FunctionErrors.create(StringUtils.functionName(this), "You must set three parameters.", new Object[0]);
		}
		DateTimeValue startDate;
		try {
			startDate = DateTimeValue.parse(params[1]);
		} catch (Exception e) {
			throw FunctionErrors.create(StringUtils.functionName(this), "The value is not a valid datetime. Provided [{0}].",
					new Object[] { params[1] });
		}
		DateTimeValue endDate;
		try {
			endDate = DateTimeValue.parse(params[2]);
		} catch (Exception e) {
			throw FunctionErrors.create(StringUtils.functionName(this), "The value is not a valid datetime. Provided [{0}].",
					new Object[] { params[2] });
		}
		// A null date part becomes an empty string, which matches no code and ends in the invalid
		// date part error.
		String datePart = params[0] == null ? "" : params[0].toLowerCase();

		int datePartCode = -1;
		if (DATE_PART_CODES.containsKey(datePart)) {
			datePartCode = ((Integer) DATE_PART_CODES.get(datePart)).intValue();
		}
		switch (datePartCode) {
		case 0:
			throw FunctionErrors.create("datediff", "Year is not yet supported.", new Object[0]);
		case 1:
			throw FunctionErrors.create("datediff", "Quarter is not yet supported.", new Object[0]);
		case 2:
			throw FunctionErrors.create("datediff", "Month is not yet supported.", new Object[0]);
		case 3:
			throw FunctionErrors.create("datediff", "Dayofyear is not yet supported.", new Object[0]);
		case 4:
            // The result is end minus start in the chosen unit; only day, hour, minute, second and
            // millisecond are supported, using unit codes 0 to 4.
            return "" + endDate.difference(startDate, 0);
		case 5:
			throw FunctionErrors.create("datediff", "Week is not yet supported.", new Object[0]);
		case 6:
			throw FunctionErrors.create("datediff", "Weekday is not yet supported.", new Object[0]);
		case 7:
            return "" + endDate.difference(startDate, 1);
		case 8:
            return "" + endDate.difference(startDate, 2);
		case 9:
            return "" + endDate.difference(startDate, 3);
		case 10:
            return "" + endDate.difference(startDate, 4);
		case 11:
			throw FunctionErrors.create("datediff", "Microsecond is not yet supported.", new Object[0]);
		case 12:
			throw FunctionErrors.create("datediff", "Nanosecond is not yet supported.", new Object[0]);
		// Unknown date parts use "DataException" as the error source, unlike the "datediff" used
		// for unsupported parts.
		default:
			throw FunctionErrors.create("DataException", "Invalid date part string [{0}].", new Object[] { datePart });
		}
	}
}
