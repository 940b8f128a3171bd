package LorbeVel;

/**
 * A column whose label is also its name. getValueExpression returns the wrapped value, while
 * getValue always returns the null value.
 */
public final class ConstantExpression extends Column 
  implements Visitable {
  
  private final WrappedValue value;

  public ConstantExpression(WrappedValue _rr) {

    this(null, false, _rr);
    
  }

  public ConstantExpression(String _tt, WrappedValue _rr) {

    this(_tt, true, _rr);
  
  }
  
  public ConstantExpression(String _tt, boolean isQuoted, WrappedValue _rr) {

    super(_tt, _tt, isQuoted);
    value = _rr;
  
  }

  @Override
  public Expression2 getValueExpression() {

    return value; 
  
  }
  
  @Override
  public Object clone() {
    
    // The clone shares the same wrapped value object and copies the attributes.
    ConstantExpression node = new ConstantExpression(getLabel(), isColumnAlias(), value);
    node.copyStateFrom(this);
    return node;
  
  }
  
  @Override
  public boolean refersTo( String _r ) {
    
    return false;
  
  }
  
  @Override
  public boolean hasColumns() { 
    
    return false;
    
  }
  
  @Override
  public DataValue getValue() {
    
    return DataValue.nullValue();
    
  }
}
