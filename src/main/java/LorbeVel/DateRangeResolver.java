package LorbeVel;

import java.util.Locale;

/**
 * Finds the date range that a date function of a condition names (TODAY, LAST_WEEK,
 * NEXT_N_DAYS(n)...), so that a comparison with the function can be made with the range's start
 * or end instead.
 */
final class DateRangeResolver {
	private DateRangeResolver() {
	}

	/**
	 * The date range of the function, or null when the function names none. For LAST_N_QUARTERS,
	 * NEXT_N_DAYS and NEXT_N_WEEKS the first argument gives the number of periods.
	 */
	static AbstractSource resolve(FunctionExpression function, SettingsProvider2 settings) throws Exception {
		String name = function.getName();
		if (name == null) {
			return null;
		}
		AbstractSource range;
		switch (name.toUpperCase(Locale.ROOT)) {
		case "LAST_90_DAYS":
			range = new Last90DaysRange(settings);
			break;
		case "LAST_N_QUARTERS":
			range = new LastNQuartersSource(settings);
			break;
		case "LAST_QUARTER":
			range = new LastQuarterPeriod(settings);
			break;
		case "LAST_WEEK":
			range = new LastWeekRange(settings);
			break;
		case "LAST_YEAR":
			range = new LastYearRange(settings);
			break;
		case "NEXT_90_DAYS":
			range = new Next90DaysRange(settings);
			break;
		case "NEXT_MONTH":
			range = new NextMonthPeriod(settings);
			break;
		case "NEXT_N_DAYS":
			range = new NextNDaysFunction(settings);
			break;
		case "NEXT_N_WEEKS":
			range = new NextNWeeksRange(settings);
			break;
		case "NEXT_WEEK":
			range = new NextWeekRange(settings);
			break;
		case "THIS_QUARTER":
			range = new ThisQuarterRange(settings);
			break;
		case "THIS_WEEK":
			range = new ThisWeekRange(settings);
			break;
		case "TODAY":
			range = new TodayFunction(settings);
			break;
		case "TOMORROW":
			range = new TomorrowDateFunction(settings);
			break;
		default:
			return null;
		}
		if (range instanceof LastNQuartersSource || range instanceof NextNDaysFunction || range instanceof NextNWeeksRange) {
			ColumnList<Expression2> args = function.getArguments();
			if (args != null && args.size() > 0) {
				range.setState(args.get(0).evaluate().getInt(0));
			}
		}
		return range;
	}
}
