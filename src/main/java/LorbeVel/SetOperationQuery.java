package LorbeVel;

/**
 * Query that combines a left and a right query.
 */
public class SetOperationQuery extends AbstractLoadStatement {
  /**
   * Defaults to an empty list; getOrderItems never returns null.
   */
  private ColumnList<OrderByItem> extras = new ColumnList<OrderByItem>();
  private SetOperator source;
  private AbstractLoadStatement left;
  private AbstractLoadStatement right;

  /**
   * Sets the set operator.
   *
   * @param source set operator
   */
  public void setSource(SetOperator source) {
    this.source = source;
  }

  /**
   * Gets the set operator.
   *
   * @return set operator
   */
  public SetOperator getSource() {
    return source;
  }

  /**
   * Sets the right.
   *
   * @param right the new right
   */
  public void setRight(AbstractLoadStatement right) {
    this.right = right;
    // Right columns are appended after the left columns from the constructor; calling this again
    // appends them again.
    if (this.right != null && this.right.getTables() != null) {
      for (ColumnExpression pe : this.right.getTables()) {
        tables.add(pe);
      }
    }
  }

  /**
   * Gets the left.
   *
   * @return the left
   */
  public AbstractLoadStatement getLeft() {
    return left;
  }

  /**
   * Gets the right.
   *
   * @return the right
   */
  public AbstractLoadStatement getRight() {
    return right;
  }

  /**
   * Instantiates a new set operation query.
   *
   * @param left the left
   * @param parent the parent
   */
  public SetOperationQuery(AbstractLoadStatement left, BaseSqlTransformer parent) {
    super(parent);

    this.left = left;

    if (this.left != null && this.left.getTables() != null) {
      for (ColumnExpression pe : this.left.getTables()) {
        tables.add(pe);
      }
    }
  }

  @Override
  public void execute(NodeVisitor2 q) throws Exception {
    if (left != null)
      left.execute(q);
    if (right != null)
      right.execute(q);
  }

  @Override
  public Expression findSchema(String schemaName) {
    // Schema, joins, items and sources all come from the left side only, and left must not be
    // null.
    return left.findSchema(schemaName);
  }

  @Override
  public ColumnList<Join> getJoins() {
    return getLeft().getJoins();
  }

  @Override
  public ColumnList<Column> createItems() {
    return left.createItems();
  }

  @Override
  public Expression getSchema() {
    return left.getSchema();
  }

  @Override
  public void setSources(ColumnList<Column> sources) {
    getLeft().setSources(sources);
  }

  @Override
  public void setOrderItems(ColumnList<OrderByItem> extras) {
    this.extras = extras;
  }

  @Override
  public ColumnList<OrderByItem> getOrderItems() {
    if (extras == null) {
      return new ColumnList<OrderByItem>();
    }
    return extras;
  }

  @Override
  public Object clone() {
    // Nulls are passed so the constructor adds no columns; copyFrom then fills every field.
    SetOperationQuery copy = new SetOperationQuery(null, null);
    copy.copyFrom(this);
    return copy;
  }

  @Override
  protected void copyFrom(AbstractDatabaseCatalog source) {
    super.copyFrom(source);
    SetOperationQuery q = (SetOperationQuery) source;
    this.extras = q.extras == null ? null : (ColumnList<OrderByItem>) q.extras.clone();
    this.source = q.source;
    // Both sides are deep-cloned, so the copy shares no sub-query with the original.
    this.left = q.left == null ? null : (AbstractLoadStatement) q.left.clone();
    this.right = q.right == null ? null : (AbstractLoadStatement) q.right.clone();
  }
}
