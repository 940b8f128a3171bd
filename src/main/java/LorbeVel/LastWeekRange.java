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
		DateTimeValue datetimevalue = new DateTimeValue();
		datetimevalue.addDays(-1 * (datetimevalue.getDayOfWeek() + 7));
		DateTimeValue datetimevalue1 = new DateTimeValue(datetimevalue.getYear(), datetimevalue.getMonth(), datetimevalue.getDay(), 0, 0, 0);

		return new ColumnExpression(ValueType.DATETIME, source.getDateConverter().convert(datetimevalue1));
	}

	@Override
	public ColumnExpression getMetadata() {
		DateTimeValue datetimevalue = new DateTimeValue();
		datetimevalue.addDays(-1 * (datetimevalue.getDayOfWeek()));
		DateTimeValue datetimevalue1 = new DateTimeValue(datetimevalue.getYear(), datetimevalue.getMonth(), datetimevalue.getDay(), 0, 0, 0);

		return new ColumnExpression(ValueType.DATETIME, source.getDateConverter().convert(datetimevalue1));
	}

}
