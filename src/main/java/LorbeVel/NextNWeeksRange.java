package LorbeVel;

/**
 * Provides support for the NEXT_N_WEEKS range.
 */
class NextNWeeksRange extends AbstractSource {
	/**
	 * Creates a new instance of this class.
	 *
	 */
	public NextNWeeksRange(SettingsProvider2 source) {
		super(source);
	}

	@Override
	public String getName() {
		return "NEXT_N_WEEKS";
	}

	@Override
	public ColumnExpression getRows() {
		// move to the start of next week, at midnight
		DateTimeValue date = new DateTimeValue();
		// Example: a day-of-week value of 3 adds 4 days.
		date.addDays(7 - date.getDayOfWeek());

		// Rebuilt with a zero time so the bound falls at midnight.
		date = new DateTimeValue(date.getYear(), date.getMonth(), date.getDay(), 0, 0, 0);

		return new ColumnExpression(ValueType.DATETIME, source.getDateConverter().convert(date));
	}

	@Override
	public ColumnExpression getMetadata() {
		// move to the start of the week following the next N weeks, at midnight
		DateTimeValue date = new DateTimeValue();
		// state holds N. With N = 2 this bound lies 14 days after the one from getRows.
		date.addDays(7 - date.getDayOfWeek() + 7 * state);

		date = new DateTimeValue(date.getYear(), date.getMonth(), date.getDay(), 0, 0, 0);

		return new ColumnExpression(ValueType.DATETIME, source.getDateConverter().convert(date));
	}
}
