package LorbeVel;

	class ThisWeekRange extends AbstractSource {
		public ThisWeekRange(SettingsProvider2 settings) {
			super(settings);
		}

		@Override
		public String getName() {
			return "THIS_WEEK";
		}

		// Midnight at the start of the current week
		@Override
		public ColumnExpression getRows() {
			DateTimeValue today = new DateTimeValue();
			// Going back getDayOfWeek days reaches the week start, for example day 3 goes back 3
			// days.
			today.addDays(-1 * today.getDayOfWeek());
			DateTimeValue start = new DateTimeValue(today.getYear(), today.getMonth(), today.getDay(), 0, 0, 0);
			return new ColumnExpression(ValueType.DATETIME, this.source.getDateConverter().convert(start));
		}

		// Midnight at the start of the following week
		@Override
		public ColumnExpression getMetadata() {
			DateTimeValue today = new DateTimeValue();
			// Adding 7 minus the weekday gives the next week start, exactly 7 days after the date
			// in getRows.
			today.addDays(7 - today.getDayOfWeek());
			DateTimeValue end = new DateTimeValue(today.getYear(), today.getMonth(), today.getDay(), 0, 0, 0);
			return new ColumnExpression(ValueType.DATETIME, this.source.getDateConverter().convert(end));
		}
	}
