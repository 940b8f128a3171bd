package LorbeVel;

/**
 * Source of a request block that can be sent within an execution context.
 */
public abstract interface SourceReader {

  public abstract ScriptBlock getRequest();

  public abstract void send(CallContext2 context)
    throws ConnectorException;
}
