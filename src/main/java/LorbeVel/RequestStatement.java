package LorbeVel;

import java.util.Hashtable;
import java.util.List;

/**
 * A script request run as a statement: the processor runs the source (a node found by name, or
 * an Authenticator operation) in the session with the given properties. execute runs it (and may
 * be run again, see RetryingRequest), getRows gives the rows it produced, release drops what is
 * left.
 */
public abstract class RequestStatement
{
  protected final RequestProcessor processor;
  protected final ConfigSession session;
  protected final Object source;
  protected final Hashtable properties;

  protected RequestStatement(RequestProcessor processor, ConfigSession session, Object source, Hashtable properties)
  {
    this.processor = processor;
    this.session = session;
    this.source = source;
    this.properties = properties;
  }

  public abstract void execute() throws Exception;

  public abstract List<Parameters> getRows() throws Exception;

  public abstract void release();
}
