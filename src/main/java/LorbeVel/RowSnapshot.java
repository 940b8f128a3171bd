package LorbeVel;

/**
 * Node that keeps the token value read when it was parsed.
 */
public class RowSnapshot extends Node
{
  private String token;
  public RowSnapshot(Tokenizer ts, ConnectionContext conn) throws Exception
  {
    super(conn);
    // The first item is read twice, and the stored token is taken from the second read before the
    // node parses the rest.
    ts.getFirstItem();
    token = ts.getFirstItem().value;
    TokenParser.parseRemainder(this, ts);
  }
  
  /**
   * This is only used by clone, which copies all the state afterwards.
   */
  private RowSnapshot(ConnectionContext pconn) 
  {
    super(pconn);
  }

  /**
   * @return the stored token value
   */
  public String getToken()
  {
    return token;
  }
  
  @Override
  public void execute(NodeVisitor2 v) throws Exception
  {
    
  }

  @Override
  public Object clone()
  {
    // The clone has no connection context, and its token is copied through copyFrom.
    RowSnapshot cloned = new RowSnapshot((ConnectionContext)null);
    cloned.copyFrom(this);
    return cloned;
  }
  
  @Override
  protected void copyFrom(Node cloned) 
  {
    super.copyFrom(cloned);
    RowSnapshot v = (RowSnapshot)cloned;
    token = v.token;
  }
}
