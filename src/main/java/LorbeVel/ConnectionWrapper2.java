package LorbeVel;

/**
 * Adds nothing to the base wrapper beyond its constructor.
 */
public class ConnectionWrapper2
  extends PushdownWrapper
{
  public ConnectionWrapper2(QueryPushdown pushdown)
  {
    super(pushdown);
  }
}
