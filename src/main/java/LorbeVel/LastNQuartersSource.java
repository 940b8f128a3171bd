package LorbeVel;

class LastNQuartersSource extends AbstractSource
{
  /**
   * Constructs source object with specified settings.
   * @param source settings provider.
   */
  public LastNQuartersSource(SettingsProvider2 source) {
    super(source);
  }

  /**
   * Returns name of source.
   * @return standard name of source.
   */
  @Override
  public String getName() {
    return "LAST_N_QUARTERS";
  }

  /**
   * Returns the start of the quarter that lies the configured number of quarters before the current one.
   * @return date-time literal.
   */
  @Override
  public Literal getRows() {
    DateTimeValue result = new DateTimeValue();
    result.addMonths(-1 * (((result.getMonth() - 1) % 3) + (3 * state)));
    DateTimeValue offset = new DateTimeValue(result.getYear(), result.getMonth(), 1, 0, 0, 0);
    return new Literal(ValueType.DATETIME, source.getDateConverter().convert(offset));
  }

  /**
   * Returns the start of the current quarter.
   * @return date-time literal.
   */
  @Override
  public Literal getMetadata() {
    DateTimeValue result = new DateTimeValue();
    result.addMonths(-1 * ((result.getMonth() - 1) % 3));
    DateTimeValue offset = new DateTimeValue(result.getYear(), result.getMonth(), 1, 0, 0, 0);
    return new Literal(ValueType.DATETIME, source.getDateConverter().convert(offset));
  }
}
