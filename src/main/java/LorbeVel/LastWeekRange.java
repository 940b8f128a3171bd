package LorbeVel;

class LastWeekRange extends AbstractSource  {
	public LastWeekRange(SettingsProvider2 source) {
		super(source);
	}

	@Override
	public java.lang.String getName() {
		return "LAST_WEEK";
	}

	@Override
	public ColumnExpression getRows() {
		DateTimeValue day = new DateTimeValue();
		day.addDays(-1 * (day.getDayOfWeek() + 7));
		DateTimeValue weekStart = new DateTimeValue(day.getYear(), day.getMonth(), day.getDay(), 0, 0, 0);

		return new ColumnExpression(ValueType.DATETIME, source.getDateConverter().convert(weekStart));
	}

	@Override
	public ColumnExpression getMetadata() {
		DateTimeValue day = new DateTimeValue();
		day.addDays(-1 * (day.getDayOfWeek()));
		DateTimeValue weekStart = new DateTimeValue(day.getYear(), day.getMonth(), day.getDay(), 0, 0, 0);

		return new ColumnExpression(ValueType.DATETIME, source.getDateConverter().convert(weekStart));
	}

}
