package LorbeVel;

/**
 * Base class for aggregate functions.  Aggregate functions ignore the evaluate() routine
 * because they work in groups, not on individual rows.
 */
public abstract class AggregateFunction extends FunctionBase
{

  public static String AVG_NAME = "AVG";
  public static String STDEV_NAME = "STDEV";
  public static String STDEVP_NAME = "STDEVP";
  public static String VAR_NAME = "VAR";
  public static String VARP_NAME = "VARP";
  public static String MEDIAN_NAME = "MEDIAN";
  public static String DEFAULT_NAME = "DEFAULT";

  public static String SUM_NAME = "SUM";
  public static String MAX_NAME = "MAX";
  public static String MIN_NAME = "MIN";
  public static String COUNT_NAME = "COUNT";
  public static String COUNT_BIG_NAME = "COUNT_BIG";
  public static String STRING_AGG_NAME = "STRING_AGG";

  public static String RANK_NAME = "RANK";
  public static String DENSE_RANK_NAME = "DENSE_RANK";
  public static String ROW_NUMBER_NAME = "ROW_NUMBER";
  public static String NTILE_NAME = "NTILE";
  public static String PERCENT_RANK_NAME = "PERCENT_RANK";
  public static String LAG_NAME = "LAG";

  protected AggregateFunction(String name, int dataType)
  {
    super(name, dataType, 1, 1);
  }

  protected AggregateFunction(String name)
  {
    // -99 is passed as the data type when none is given.
    super(name, -99, 1, 1);
  }

  protected AggregateFunction(String name, int minParams, int maxParams)
  {
    super(name, -99, minParams, maxParams);
  }

  /**
   * Always returns null, since aggregates are computed over groups rather than rows.
   */
  @Override
  public Object evaluate(AbstractContext session, Object params[])
    throws Exception
  {
    return null;
  }


  @Override
  public boolean isAggregate()
  {
      return true;
  }

  /**
   * Every aggregate reports itself as windowed as well as aggregate.
   */
  @Override
  public boolean isWindowed()
  {
    return true;
  }
}
