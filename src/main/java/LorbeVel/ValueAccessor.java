package LorbeVel;

class ValueAccessor implements Formatter
{
  /**
   * Needs exactly one non-null value. More than one value, no value, or a null first value each
   * raise their own evaluation error.
   */
  @Override
  public String format(String[] values, String[] keys)
    throws ODataException
  {
    if (values.length > 1) {
      throw ErrorFactory3.createError("rsb:evaluation", "An array was accessed as a value. Use name# to get the count, or name#1 to reference a value.", new Object[0]);
    }
    if ((values.length <= 0) || (values[0] == null))
    {
      throw ErrorFactory3.createError("rsb:evaluation", "The value of the attribute could not be accessed: The attribute does not exist.", new Object[0]);
    }

    return values[0];
  }
}
