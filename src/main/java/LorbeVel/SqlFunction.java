package LorbeVel;

/**
 * A scalar, aggregate or window function that a query calls by name: its argument range and result
 * type, and its value for one row's arguments.
 */
public interface SqlFunction {
  String getName();

  int getResultType(Object[] parameters);

  int getMaxArgs();

  int getMinArgs();

  /** Whether the same arguments always give the same result. */
  boolean isPure();

  boolean isAggregate();

  boolean isWindowed();

  /** The function's value for one row's arguments. */
  Object evaluate(AbstractContext context, Object[] parameters) throws Exception;
}
