package LorbeVel;

/**
 * Represents the TOMORROW function.
 * 
 * <p>The TOMORROW function returns the date a day later than today.</p>
 *
 */
class TomorrowDateFunction extends AbstractSource 
{
  
  /**
   * Creates a TOMORROW function.
   * 
   * @param sds a provider
   */
  public TomorrowDateFunction(SettingsProvider2 sds) 
  {  
    super(sds);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() 
  {
    return "TOMORROW";
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public ColumnExpression getRows() 
  {
    DateTimeValue dt = new DateTimeValue();
    dt.addDays(1);
    // The time is set to midnight, so only the date of the day after today is kept.
    DateTimeValue rstDate = new DateTimeValue(dt.getYear(), dt.getMonth(), dt.getDay(), 0, 0, 0);
    return
      new ColumnExpression
        (ValueType.DATETIME, 
         this.source.getDateConverter().convert(rstDate));
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public ColumnExpression getMetadata() 
  {
    // Metadata uses the date two days ahead, one day later than getRows.
    DateTimeValue dt = new DateTimeValue();
    dt.addDays(2);
    DateTimeValue rstDate = new DateTimeValue(dt.getYear(), dt.getMonth(), dt.getDay(), 0, 0, 0);
    return
      new ColumnExpression
        (ValueType.DATETIME, 
         this.source.getDateConverter().convert(rstDate));
  }
  
}
