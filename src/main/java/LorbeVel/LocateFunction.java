package LorbeVel;

/**
 * LOCATE(search, text[, position]): the 1-based position of search in text from position, 0 when not
 * found.
 */
public class LocateFunction extends AbstractFunction {
  public LocateFunction() {
    super("LOCATE", 4, 2, 3);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    return new CharIndexFunction().evaluate(context, args);
  }
}
