package LorbeVel;

/**
 * GETDATE: the current local date and time.
 */
public class GetDateFunction extends AbstractFunction {
  public GetDateFunction() {
    super("GETDATE", 93, 0, 0);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    return new DateTimeValue();
  }
}
