package LorbeVel;

class ThisQuarterRange
  extends AbstractSource
{
  public ThisQuarterRange(SettingsProvider2 service)
  {
    super(service);
  }
  
  @Override
  public String getName()
  {
    return "THIS_QUARTER";
  }
  
  @Override
  public Literal getRows()
  {
    DateTimeValue cal = new DateTimeValue();
    // Moves back to the first month of the quarter: in May, (5-1)%3 = 1, so back one month to
    // April.
    cal.addMonths((cal.getMonth() - 1) % 3 * -1);
    DateTimeValue c = new DateTimeValue(cal.getYear(), cal.getMonth(), 1, 0, 0, 0);
    
    return new Literal(ValueType.DATETIME, this.source.getDateConverter().convert(c));
  }
  
  @Override
  public Literal getMetadata()
  {
    DateTimeValue cal = new DateTimeValue();
    // Moves to the first month of the next quarter: in May, 3-1 = 2 months ahead to July, giving
    // an exclusive end.
    cal.addMonths(3 - (cal.getMonth() - 1) % 3);
    DateTimeValue c = new DateTimeValue(cal.getYear(), cal.getMonth(), 1, 0, 0, 0);
    return new Literal(ValueType.DATETIME, this.source.getDateConverter().convert(c));
  }
}
