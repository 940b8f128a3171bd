package LorbeVel;

/**
 * A pseudo source that represents all times that fall inside NEXT_MONTH
 */
class NextMonthPeriod
      extends AbstractSource {

   public NextMonthPeriod(SettingsProvider2 source) {
      super(source);
   }

   @Override
   public String getName() {
      return "NEXT_MONTH";
   }

   @Override
   public ColumnExpression getRows() {
      // Uses only the year and month, so the result is midnight on the first day of next month,
      // whatever the current day.
      DateTimeValue nextMonth = new DateTimeValue();
      nextMonth.addMonths(1);
      DateTimeValue first = new DateTimeValue(nextMonth.getYear(), nextMonth.getMonth(), 1, 0, 0, 0);
      return new ColumnExpression(ValueType.DATETIME, source.getDateConverter().convert(first));
   }

   @Override
   public ColumnExpression getMetadata() {
      DateTimeValue nextMonth = new DateTimeValue();
      // Adding two months gives the first instant after next month, the exclusive end of the range
      // that begins at getRows.
      nextMonth.addMonths(2);
      DateTimeValue first = new DateTimeValue(nextMonth.getYear(), nextMonth.getMonth(), 1, 0, 0, 0);
      return new ColumnExpression(ValueType.DATETIME, source.getDateConverter().convert(first));
   }

}
