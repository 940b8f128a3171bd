package LorbeVel;

/**
 * Implements the LAST_QUARTER period expression.
 */
class LastQuarterPeriod extends AbstractSource {

  /**
   * Creates a new last quarter.
   */
  public LastQuarterPeriod(SettingsProvider2 source) {
    super(source);
  }

  /**
   * Gets the name of the period.
   */
   @Override
   public String getName() {
     return "LAST_QUARTER";
   }

  /**
  * Gets the start of the period: the first day of the previous quarter.
  */
  @Override
  public ColumnExpression getRows() {
    DateTimeValue sourceDate = new DateTimeValue();

    int month = sourceDate.getMonth();

    // Calculate the amount of months we need to substract to obtain
    //  the first month of the previous quarter.
    int months = -1 * ((month - 1) % 3 + 3);

    // The day is forced to 1 afterwards, so the current day of the month does not affect the
    // result.
    sourceDate.addMonths(months);

    DateTimeValue date = new DateTimeValue(
          sourceDate.getYear(), sourceDate.getMonth(), 1, 0, 0, 0);

    DateTimeConverter converter =
          source.getDateConverter();

    String dateLiteral = converter.convert(date);

    return new ColumnExpression(ValueType.DATETIME, dateLiteral);
  }

  /**
  * Gets the end of the period: the first day of the current quarter.
  */
  @Override
  public ColumnExpression getMetadata() {
    DateTimeValue sourceDate = new DateTimeValue();

    int month = sourceDate.getMonth();

    // Calculate the amount of months we need to substract to obtain
    //  the first month of the current quarter.
    int months = -1 * ((month - 1) % 3);

    sourceDate.addMonths(months);

    DateTimeValue date = new DateTimeValue(
          sourceDate.getYear(), sourceDate.getMonth(), 1, 0, 0, 0);

    DateTimeConverter converter =
          source.getDateConverter();

    String dateLiteral = converter.convert(date);

    return new ColumnExpression(ValueType.DATETIME, dateLiteral);
  }
}
