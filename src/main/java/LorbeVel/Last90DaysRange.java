package LorbeVel;

class Last90DaysRange
  extends AbstractSource
{
  public Last90DaysRange(SettingsProvider2 service)
  {
    super(service);
  }
  
  @Override
  public String getName()
  {
    return "LAST_90_DAYS";
  }
  
  @Override
  public Literal getRows()
  {
    // Start of the range is midnight 90 days before today.
    DateTimeValue cal = new DateTimeValue();
    cal.addDays(-90);
    DateTimeValue c = new DateTimeValue(cal.getYear(), cal.getMonth(), cal.getDay(), 0, 0, 0);
    
    return new Literal(ValueType.DATETIME, this.source.getDateConverter().convert(c));
  }
  
  @Override
  public Literal getMetadata()
  {
    // End of the range is midnight today, so today itself is excluded.
    DateTimeValue cal = new DateTimeValue();
    DateTimeValue c = new DateTimeValue(cal.getYear(), cal.getMonth(), cal.getDay(), 0, 0, 0);
    return new Literal(ValueType.DATETIME, this.source.getDateConverter().convert(c));
  }
}
