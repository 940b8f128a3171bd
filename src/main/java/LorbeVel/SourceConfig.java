package LorbeVel;

/**
 * Adds a table name and a literal to the base node's state; both are deep-copied by clone, like
 * the inherited parts.
 */
public class SourceConfig extends SelectNode {
    private TableName tableName;
    private Literal literal;

    public SourceConfig(BaseSqlTransformer context) {
      super(context);
   }

    public SourceConfig(TableName tableName, Literal literal, ColumnList<Column> expressions, Condition condition, Condition secondCondition, ColumnList<Expression2> settings, ColumnList<OrderByItem> expressionList, boolean flag, Expression tables, ColumnList<ColumnExpression> literals, boolean secondFlag, Expression2 expression, Expression2 secondExpression, boolean thirdFlag, BaseSqlTransformer context) {
      super(expressions, condition, secondCondition, settings, expressionList, flag, tables, literals, secondFlag, expression, secondExpression, thirdFlag, context);
      this.tableName = tableName;
      this.literal = literal;
   }

    public Literal getLiteral() {
      return this.literal;
   }

    public TableName getIntoTable() {
      return this.tableName;
   }

    @Override
    public Object clone() {
      // Built with a null context and then filled by copyFrom, so the copy gets its state from the
      // source and not from the constructor.
      SourceConfig copy = new SourceConfig((BaseSqlTransformer)null);
      copy.copyFrom(this);
      return copy;
   }

    @Override
    protected void copyFrom(Node other) {
      super.copyFrom(other);
      SourceConfig source = (SourceConfig)other;
      // Each field is cloned only when set, so a null table name or literal stays null in the copy
      // and the two objects share no mutable child.
      this.tableName = source.tableName == null? null : (TableName)((Expression)source.tableName).clone();
      this.literal = source.literal == null? null : (Literal)source.literal.clone();
   }
}
