package LorbeVel;

import java.sql.Types;

public class ConcatFunction2 extends AbstractFunction{

  private final boolean nullPropagating;
  
  public ConcatFunction2(boolean nullPropagating) {
    // Takes at least one argument, and -1 means no upper limit.
    super("CONCAT", Types.VARCHAR, 1, -1);
    this.nullPropagating = nullPropagating;
  }
  
  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    StringBuilder sb = new StringBuilder();
    for (int x = 0; x < args.length; x++) {
      Object obj = args[x];
      // In null-propagating mode, any null argument makes the result null. Otherwise a null is
      // appended as an empty string.
      if (nullPropagating && isNullValue(obj))
        return null;
      sb.append(sharedContext.asString(obj, ""));
    }
    return sb.toString();
  }
  
}
