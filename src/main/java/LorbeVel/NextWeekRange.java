package LorbeVel;

class NextWeekRange extends AbstractSource
{
   public NextWeekRange( SettingsProvider2 settings )
   {
      super( settings );
   }

   @Override
   public String getName()
   {
      return "NEXT_WEEK";
   }

   @Override
   public ColumnExpression getRows()
   {
      DateTimeValue day = new DateTimeValue();
      day.addDays( 7 - day.getDayOfWeek() );

      DateTimeValue startOfDay = new DateTimeValue( day.getYear(), day.getMonth(), day.getDay(), 0, 0, 0 );
      return new ColumnExpression( ValueType.DATETIME, source.getDateConverter().convert( startOfDay ) );
   }

   @Override
   public ColumnExpression getMetadata()
   {
      DateTimeValue day = new DateTimeValue();
      day.addDays( 7 - day.getDayOfWeek() + 7 );

      DateTimeValue startOfDay = new DateTimeValue( day.getYear(), day.getMonth(), day.getDay(), 0, 0, 0 );
      return new ColumnExpression( ValueType.DATETIME, source.getDateConverter().convert( startOfDay ) );
   }
}
