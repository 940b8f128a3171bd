package LorbeVel;

/**
 * A clause that takes flags for targets and reports its state.
 */
public interface ExpressionSink extends Clause
{
  /**
   * Sets a flag for the given target.
   * @param select The target.
   * @param flag   Requested value of flag.
   */
  void setFlag(Target select, boolean flag);

  /**
   * Returns <code>true</code> if the sink is ready, otherwise
   * returns <code>false</code>.
   */
  boolean isReady();

  /**
   * Returns <code>true</code> if the sink has been closed.
   */
  boolean isClosed();
}
