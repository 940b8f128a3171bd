package LorbeVel;

public abstract class ExpressionResolver
{
  /**
   * Maps an expression on a column to a ColumnSpec.
   */
  public abstract ColumnSpec resolve(Expression expression, Column column)
    throws Exception;
}
