package LorbeVel;

public class CosineFunction extends AbstractFunction
{
  public CosineFunction()
  {
    // The super arguments are the name and, as used here, result type 8 and exactly one argument.
    super("COS", 8, 1, 1);
  }

  /**
   * Returns the cosine of the argument in radians, or null for a null argument.
   */
  public Object evaluate(AbstractContext context, Object[] args) throws Exception
  {
    checkArgs(args);

    if (isNullValue(args[0]))
      return null;

    // Any non-null argument that cannot be converted becomes 0, so its cosine is 1.0.
    double value = FormatUtil.toDouble(args[0], 0d);

    return Math.cos(value);
  }
}
