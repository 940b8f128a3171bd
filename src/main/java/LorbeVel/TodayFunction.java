package LorbeVel;

class TodayFunction extends AbstractSource {
	public TodayFunction(SettingsProvider2 source) {
		super(source);
	}

	@Override
	public String getName() {
		return "TODAY";
	}

	@Override
	public ColumnExpression getRows() {
		DateTimeValue now = new DateTimeValue();
		DateTimeValue today = new DateTimeValue(now.getYear(),
				now.getMonth(), now.getDay(), 0, 0, 0);
		return new ColumnExpression(ValueType.DATETIME,
				source.getDateConverter().convert(today));
	}

	@Override
	public ColumnExpression getMetadata() {
		DateTimeValue now = new DateTimeValue();
		now.addDays(1);
		DateTimeValue today = new DateTimeValue(now.getYear(),
				now.getMonth(), now.getDay(), 0, 0, 0);
		return new ColumnExpression(ValueType.DATETIME,
				source.getDateConverter().convert(today));
	}
}
