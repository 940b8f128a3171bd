package LorbeVel;

/**
 * A column whose label is also its name. getValueExpression returns the wrapped value, while
 * getValue always returns the null value.
 */
public final class ConstantExpression extends Column 
  implements Visitable {
  
  private final WrappedValue value;

  public ConstantExpression(WrappedValue value) {

    this(null, false, value);
    
  }

  public ConstantExpression(String name, WrappedValue value) {

    this(name, true, value);
  
  }
  
  public ConstantExpression(String name, boolean isQuoted, WrappedValue value) {

    super(name, name, isQuoted);
    this.value = value;
  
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
  public boolean refersTo( String name ) {
    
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
