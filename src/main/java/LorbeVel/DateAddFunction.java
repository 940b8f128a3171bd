package LorbeVel;

import java.util.Hashtable;

public class DateAddFunction extends FunctionBase implements Formatter {

	/**
	 * Maps each date-part name or abbreviation, in lower case, to a code handled by the switch in
	 * evaluate. Codes 3, 4 and 6 all add days.
	 */
	private static Hashtable PART_CODES = new Hashtable();

	static {

		PART_CODES.put("year", 0);
		PART_CODES.put("yy", 0);
		PART_CODES.put("yyyy", 0);
		PART_CODES.put("quarter", 1);
		PART_CODES.put("qq", 1);
		PART_CODES.put("q", 1);
		PART_CODES.put("month", 2);
		PART_CODES.put("mm", 2);
		PART_CODES.put("m", 2);
		PART_CODES.put("dayofyear", 3);
		PART_CODES.put("dy", 3);
		PART_CODES.put("y", 3);
		PART_CODES.put("day", 4);
		PART_CODES.put("dd", 4);
		PART_CODES.put("d", 4);
		PART_CODES.put("week", 5);
		PART_CODES.put("wk", 5);
		PART_CODES.put("ww", 5);
		PART_CODES.put("weekday", 6);
		PART_CODES.put("dw", 6);
		PART_CODES.put("hour", 7);
		PART_CODES.put("hh", 7);
		PART_CODES.put("minute", 8);
		PART_CODES.put("mi", 8);
		PART_CODES.put("n", 8);
		PART_CODES.put("second", 9);
		PART_CODES.put("ss", 9);
		PART_CODES.put("s", 9);
		PART_CODES.put("millisecond", 10);
		PART_CODES.put("ms", 10);
		PART_CODES.put("microsecond", 11);
		PART_CODES.put("mcs", 11);
		PART_CODES.put("nanosecond", 12);
		PART_CODES.put("ns", 12);

	}

	@Override
	public String evaluate(String[] arguments) throws ODataException {

		// Takes 3 or 4 arguments: part, integer offset, datetime, and an optional format. Both
		// range checks use the same message.
		if (arguments.length < 3) {

			throw ErrorFactory.create(StringUtils.nameOf(this), "You must set one parameter.", new Object[0]);

		}

		if (arguments.length > 4) {

			throw ErrorFactory.create(StringUtils.nameOf(this), "You must set one parameter.", new Object[0]);

		}

		int part = 0;
		int offset = 0;

		try {

			offset = Integer.parseInt(arguments[1]);

		} catch (Exception ex) {

			throw ErrorFactory.create(StringUtils.nameOf(this), "You must provide an integer. Provided [{0}].", new Object[] { arguments[1] });

		}

		DateTimeValue target = null;

		try {

			target = DateTimeValue.parse(arguments[2]);

		} catch (Exception ex) {

			throw ErrorFactory.create(StringUtils.nameOf(this), "The value is not a valid datetime. Provided [{0}].", new Object[] { arguments[2] });

		}

		String format = null;

		if (arguments.length > 3) {

			format = arguments[3];

		}

		// A null part becomes empty, which finds no code and ends in the invalid-part error.
		String partText = arguments[0] == null ? "" : arguments[0].toLowerCase();
		int code = -1;

		if (PART_CODES.containsKey(partText)) {

			code = (Integer) PART_CODES.get(partText);

		}

		switch (code) {

		case 0:

			target.addYears(offset);
			break;

		case 1:

			// A quarter is three months, so offset 2 adds 6 months.
			target.addMonths(offset * 3);
			break;

		case 2:

			target.addMonths(offset);
			break;

		case 3:

			target.addDays(offset);
			break;

		case 4:

			target.addDays(offset);
			break;

		case 5:

			// A week is seven days, so offset -1 subtracts 7 days.
			target.addDays(offset * 7);
			break;

		case 6:

			target.addDays(offset);
			break;

		case 7:

			target.addHours(offset);
			break;

		case 8:

			target.addMinutes(offset);
			break;

		case 9:

			target.addSeconds(offset);
			break;

		case 10:

			target.addMilliseconds(offset);
			break;

		case 11:

			throw ErrorFactory.create("dateadd", "Microsecond is not yet supported.", new Object[0]);

		case 12:

			throw ErrorFactory.create("dateadd", "Nanosecond is not yet supported.", new Object[0]);

		default:

			throw ErrorFactory.create("dateadd", "Invalid date part string [{0}].", new Object[] { partText });

		}

		// Without a format argument, the default string form is returned.
		if (format == null) {

			return target.toString();

		}

		return target.format(format);

	}

}
