package LorbeVel;

public class NamedOperation extends Node
{
  String text;

  /**
   * Node holding the operation text that UpdategramSync parses into sync blocks.
   */
  public NamedOperation(String text, ConnectionContext parent)
  {
    super(parent);
    this.text = text;
  }
  
  private NamedOperation(ConnectionContext parent)
  {
    super(parent);
  }
  
  @Override
  public void execute(NodeVisitor2 visitor)
    throws Exception
  {
  }

  @Override
  public Object clone()
  {
    // Built with no parent; copyFrom then takes the base fields and text from this node.
    NamedOperation operation = new NamedOperation(null);
    operation.copyFrom(this);
    return operation;
  }
  
  @Override
  protected void copyFrom(Node node)
  {
    super.copyFrom(node);
    NamedOperation operation = (NamedOperation)node;
    this.text = operation.text;
  }
  
  public String getText()
  {
    return text;
  }
}
