package LorbeVel;

import java.util.List;

/**
 * Forwards each call to every handler in list order. The first exception stops the remaining
 * handlers, and a null list makes every call a no-op.
 */
class CompositeHandler implements ExpressionHandler
{
  private final List<ExpressionHandler> handlers;

  public CompositeHandler(List<ExpressionHandler> handlers)
  {
    this.handlers = handlers;
  }

  @Override
  public void begin() throws Exception
  {
    if (handlers != null)
    {
      for (ExpressionHandler h : handlers)
      {
        h.begin();
      }
    }

  }

  @Override
  public void end() throws Exception
  {
    if (handlers != null)
    {
      for (ExpressionHandler h : handlers)
      {
        h.end();
      }
    }
  }

  @Override
  public void handle(Expression expression) throws Exception
  {
    if (handlers != null)
    {
      for (ExpressionHandler h : handlers)
      {
        h.handle(expression);
      }
    }
  }
}
