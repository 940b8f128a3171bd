package LorbeVel;

/**
 * Function that formats its single parameter with a shared formatter.
 */
public class FormatterFunction extends FunctionBase implements Formatter
{
  private static final StringFunction3 formatter = new StringFunction3();

  /** {@inheritDoc} */
  @Override()
  public String evaluate(String[] parts) throws ConnectorException
  {
    // Exactly one parameter is accepted; any other count throws before the formatter runs.
    if (parts.length != 1)
    {
      throw FunctionErrors.create(StringUtils.nameOf(this), "You must set one parameter.", new Object[0]);
    }

    return formatter.formatValue(parts[0], new String[0]);
  }
}
