package LorbeVel;

/**
 * <p>Column reference for the wildcard <code>*</code>.</p>
 */
public final class WildcardMatcher2 extends ColumnRef implements Visitable {

  /** Creates a new instance of {@link WildcardMatcher2} with no parent */
  public WildcardMatcher2() {
    super( "*" );
  }

  /**
   * Creates a new instance of {@link WildcardMatcher2} with the given parent
   *
   * @param parent The parent expression
   */
  public WildcardMatcher2( Expression parent ) {
    super( parent, "*" );
  }

  /** Checks the column matches "*" */
  @Override
  public boolean matches( String columnName ) {
    // Only the exact column name "*" matches; null or empty never matches.
    return !StringUtils.isEmpty( columnName ) && columnName.equals( "*" );
  }

  /** Returns false */
  @Override
  public boolean isRecursive() {
    return false;
  }

  /** Returns the null data value */
  @Override
  public DataValue getValue() {
    return DataValue.nullValue();
  }

  /** Returns a copy of this instance */
  @Override
  public Object clone() {
    // Built with the same parent expression, then the remaining state is copied from this
    // instance.
    final WildcardMatcher2 matcher = new WildcardMatcher2( this.getTable() );
    matcher.copyFrom( this );
    return matcher;
  }

}
