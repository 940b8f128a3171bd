package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Runs a request against a node found by name or an Authenticator source, and gathers the
 * resulting rows in a BatchCollector.
 */
public class CollectingStatement extends RequestStatement
{
  private BatchCollector collector;

  public CollectingStatement(RequestProcessor processor, ConfigSession session, Object source, Hashtable hashtable)
  {
    super(processor, session, source, hashtable);
  }

  protected RequestConfigurer createCollector()
  {
    collector = new BatchCollector();
    return collector;
  }

  /** The handler the response items go to: the collector's, unless a subclass gives its own. */
  protected TreeVisitor createHandler()
  {
    return new ResponseHandler3(createCollector());
  }

  @Override
  public void execute() throws Exception
  {
    NodeInfo nodeInfo;

    nodeInfo = null;

    if (source instanceof String)
    {
      nodeInfo = processor.findNode((String)source);
    }

    // The collector handler is only attached when there is something to run, so an unmatched
    // string source leaves collector null and getRows() returns an empty list.
    if (nodeInfo != null || source instanceof Authenticator)
    {
      ((OperationContext)session).getHandlerChain().addHandler(createHandler());
    }

    if (source instanceof Authenticator)
    {
      processor.processRequest(session, (Authenticator)source, properties);
    }
    else if (nodeInfo != null)
    {
      processor.processNode(session, nodeInfo, properties);
    }
  }

  @Override
  public List<Parameters> getRows() throws Exception
  {
    List rows;

    rows = null;

    // Before execute() has attached a collector, there is nothing to drain.
    if (collector != null)
    {
      rows = collector.drain();
    }

    // A null drain result becomes an empty list, so callers never receive null.
    if (rows == null)
    {
      rows = new ArrayList<Parameters>();
    }

    return rows;
  }

  @Override
  public void release()
  {
    // Draining here discards any uncollected rows.
    if (collector != null)
    {
      collector.drain();
    }
  }
}
