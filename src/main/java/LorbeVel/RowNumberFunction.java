package LorbeVel;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * _ROW_NUMBER_(): numbers the rows of each query from 1, counting per query context.
 */
public class RowNumberFunction extends AbstractFunction {
  /** The last row number given in each query context. */
  private final Map<AbstractContext, long[]> counters = new WeakHashMap<AbstractContext, long[]>();

  public RowNumberFunction() {
    super("_ROW_NUMBER_", -5, 0, 0);
  }

  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);
    synchronized (this.counters) {
      long[] counter = this.counters.get(context);
      if (counter == null) {
        counter = new long[1];
        this.counters.put(context, counter);
      }
      return ++counter[0];
    }
  }

  @Override
  public boolean isPure() {
    return false;
  }
}
