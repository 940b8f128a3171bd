package LorbeVel;

public class NamedOperation extends Node
{
  String name3;

  /**
   * Node holding the operation text that UpdategramSync parses into sync blocks.
   */
  public NamedOperation(String name3, ConnectionContext parent)
  {
    super(parent);
    this.name3 = name3;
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
    // Built with no parent; copyFrom then takes the base fields and name3 from this node.
    NamedOperation operation = new NamedOperation(null);
    operation.copyFrom(this);
    return operation;
  }
  
  @Override
  protected void copyFrom(Node node)
  {
    super.copyFrom(node);
    NamedOperation conjunction = (NamedOperation)node;
    this.name3 = conjunction.name3;
  }
  
  public String getName3()
  {
    return name3;
  }
}
