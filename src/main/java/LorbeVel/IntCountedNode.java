package LorbeVel;

/**
 * Node whose count is fixed at 5 when it is constructed.
 */
public class IntCountedNode extends BaseNode { 
  public IntCountedNode(Object b, Object c) { 
    super(b, c); 
    setCount(5);
  }
}
