package LorbeVel;

/**
 * Adds a table name and a literal to the base node's state; both are deep-copied by clone, like
 * the inherited parts.
 */
public class SourceConfig extends BaseConfig {
    private TableName tableName;
    private Literal literal;

    public SourceConfig(ConnectionContext context) {
      super(context);
   }

    public SourceConfig(TableName tableName, Literal literal, RowList<Expression2> expressions, Condition condition, Condition secondCondition, RowList<RowSettings> settings, RowList<Expression> expressionList, boolean flag, RowList<TableName> tables, RowList<Literal> literals, boolean secondFlag, Expression expression, Expression secondExpression, boolean thirdFlag, ConnectionContext context) {
      super(expressions, condition, secondCondition, settings, expressionList, flag, tables, literals, secondFlag, expression, secondExpression, thirdFlag, context);
      this.tableName = tableName;
      this.literal = literal;
   }

    public Literal getLiteral() {
      return this.literal;
   }

    public TableName getTableName() {
      return this.tableName;
   }

    @Override
    public Object clone() {
      // Built with a null context and then filled by copyFrom, so the copy gets its state from the
      // source and not from the constructor.
      SourceConfig copy = new SourceConfig((ConnectionContext)null);
      copy.copyFrom(this);
      return copy;
   }

    @Override
    protected void copyFrom(Node other) {
      super.copyFrom(other);
      SourceConfig source = (SourceConfig)other;
      // Each field is cloned only when set, so a null table name or literal stays null in the copy
      // and the two objects share no mutable child.
      this.tableName = source.tableName == null? null : (TableName)source.tableName.clone();
      this.literal = source.literal == null? null : (Literal)source.literal.clone();
   }
}
