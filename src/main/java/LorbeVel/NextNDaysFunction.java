package LorbeVel;

class NextNDaysFunction extends AbstractSource {
	public NextNDaysFunction(SettingsProvider2 sp)	{
		super(sp);
	}

	@Override
	public String getName() {
		return "NEXT_N_DAYS";
	}

	@Override
	public ColumnExpression getRows() {
		// Today at midnight: the lower bound of the range.
		DateTimeValue dv = new DateTimeValue();
		DateTimeValue midnight = new DateTimeValue(dv.getYear(),dv.getMonth(),dv.getDay(),0,0,0);

		return new ColumnExpression(ValueType.DATETIME, source.getDateConverter().convert(midnight));
	}

	@Override
	public ColumnExpression  getMetadata() {
		DateTimeValue dv = new DateTimeValue() ;
		// The day count comes from state. The time is then truncated to midnight, so for example a
		// state of 7 gives the start of the day seven days from now.
		dv.addDays(state);
		dv = new DateTimeValue(dv.getYear(),dv.getMonth(),dv.getDay(),0,0,0);

		return new ColumnExpression(ValueType.DATETIME, source.getDateConverter().convert(dv));
	}
}
