package LorbeVel;

import java.util.ArrayList;

public class InsertStatement extends Node {
  protected String keyword = "INSERT";
  protected AbstractDatabaseCatalog source; // insert into...select or insert into...exec
  private ColumnList<Column> columns;
  private boolean defaultValues = false;
  private Condition condition = null;

  private ColumnList<Expression2[]> rows = new ColumnList<Expression2[]>();
  private ValueList rowSource;

  public InsertStatement(BaseSqlTransformer visitor) {
    super(visitor);
  }

  @Override
  public void execute(NodeVisitor2 v) throws Exception {
    v.visit(this);

    if (columns != null) {
      for (Column c : columns) {
        c.accept(v);
      }
    }
    v.visit(schema);
    if (source != null) {
      source.execute(v);
    }
  }

  @Override
  public ColumnList<Column> createItems() {
    if (columns != null) {
      return columns;
    } else {
      return super.createItems();
    }
  }

  @Override
  public void setSources(ColumnList<Column> columns) {
    this.columns = columns;
  }

  public void setRows(ColumnList<Expression2[]> rows) {
    this.rows = rows;
  }

  public ColumnList<Expression2[]> getRows() {
    // With no parsed rows, one row is built on demand from each column's expression and stored, so
    // later calls return the same single row.
    if ((rows.size() == 0) && (columns != null)) {
      Expression2[] items = new Expression2[columns.size()];
      for (int i = 0; i < items.length; i++) {
        items[i] = columns.get(i).getExpression();
      }
      rows.add(items);
    }
    return rows;
  }

  public String getKeyword() {
    return keyword;
  }

  public ValueList getRowSource() {
    return rowSource;
  }

  public InsertStatement(ConnectionWrapper3 source, BaseSqlTransformer visitor) throws Exception {
    super(visitor);
    source.getFirstItem();
    parseTable(source);
    ColumnSet next[] = source.getItems(2);
    // DEFAULT VALUES form: the DEFAULT token is consumed and VALUES is required next, so no column
    // list, row or source is parsed.
    if (next[0].matches("DEFAULT")) {
      source.getFirstItem();
      source.setName("VALUES");
      defaultValues = true;
    } else {
      // A parenthesis followed by SELECT is a parenthesized query, not a column list, so two
      // tokens are peeked before deciding.
      if (next[0].equals(ColumnSet.OPEN_PAREN) && !next[1].matches("SELECT")) {
        source.setPath(ColumnSet.OPEN_PAREN.text);
        columns = TokenParser.parseColumnList(source, this);
        source.setPath(ColumnSet.CLOSE_PAREN.text);
      } else {
        // An empty column list means "all columns"; later count checks only apply when this list
        // is non-empty.
        columns = new ColumnList<Column>();
      }
      next = source.getItems(2);
      if (next[0].matches("SELECT") || (next[0].type == ColumnSet.OPEN_PAREN.type && next[1].matches("SELECT"))) {
        this.source = (AbstractDatabaseCatalog) TokenParser.parseSelect(source, visitor);
        // Column count is checked against the select's items only when the select has no body; a
        // count mismatch otherwise stops the parse here.
        if (columns.size() > 0 && this.source.createItems().size() != columns.size() && !((AbstractLoadStatement) this.source).hasBody()) {
          throw source.getError(Messages2.format("SQL column count does not match."));
        }
        return;
      }
      if (next[0].matches("EXEC")) {
        this.source = new ParameterizedCall(source, visitor);
        return;
      }
      // The row source is parsed before VALUES is required, so it must come between the column
      // list and the VALUES keyword.
      rowSource = TokenParser.parseValueList(source, this);
      if (!source.getFirstItem().matches("VALUES")) {
        throw source.getError(Messages2.format("Expected 'VALUES'. Found: {0}", source.getCurrentItem()));
      }
      // Each pass parses one parenthesized row; a comma after the closing parenthesis starts
      // another row.
      do {
        ArrayList<Expression2> items = new ArrayList<Expression2>();
        parseValueRow(source, items);
        rows.add(items.toArray(new Expression2[0]));
        if (!source.getNextItem().matches(",")) {
          break;
        }
        source.getFirstItem();
      } while (true);
      TokenParser.parseRemainder(this, source);
    }
  }

  @Override
  public Condition getParameters() {
    return condition;
  }

  @Override
  public void setParameters(Condition condition) {
    this.condition = condition;
  }

  /**
   * Repeated calls AND the new condition onto any existing one instead of replacing it.
   */
  @Override
  public void unsetParameters(Condition condition) {
    if (this.condition == null) {
      this.condition = condition;
    } else {
      this.condition = new LogicalCondition(this.condition, BoolOp.And, condition);
    }
  }

  @Override
  public Object clone() {
    // Built with a null transformer; copyFrom supplies all the state.
    InsertStatement stmt = new InsertStatement(null);
    stmt.copyFrom(this);
    return stmt;
  }

  @Override
  protected void copyFrom(AbstractDatabaseCatalog o) {
    super.copyFrom(o);
    InsertStatement stmt = (InsertStatement) o;
    keyword = stmt.keyword;
    // The cloned source is cast to AbstractLoadStatement, so cloning an EXEC source only works if
    // ParameterizedCall is one.
    source = (stmt.source == null ? null : (AbstractLoadStatement) stmt.source.clone());
    rows = (stmt.rows == null ? null : (ColumnList<Expression2[]>) stmt.rows.clone());
    columns = (stmt.columns == null ? null : (ColumnList<Column>) stmt.columns.clone());
    defaultValues = stmt.defaultValues;
    condition = (stmt.condition == null ? null : (Condition) stmt.condition.clone());
    rowSource = (stmt.rowSource == null ? null : (ValueList) stmt.rowSource.clone());
  }

  public void parseTable(ConnectionWrapper3 source) throws Exception {
    source.setPath("INTO");
    Expression tname = TokenParser.parseTableName(source, context);
    // A null or empty name means the statement ended right after INTO.
    if (StringUtils.isNullOrEmpty(tname.getName())) {
      throw source.getError(Messages2.format("Expected table name but statement ended prematurely."));
    }
    this.name = tname.getName();
    this.schema = Expression.builder(tname.getPrefix(), tname.getSuffix(), name).build();
  }

  /**
   * Parses "(expr, expr, ...)" into items and, when a column list exists, stores each value on its
   * column by position, so the value count must equal the column count.
   */
  private void parseValueRow(ConnectionWrapper3 source, ArrayList<Expression2> items) throws Exception {
    if (!source.getFirstItem().matches("(")) {
      throw source.getError(Messages2.format("Expected '('. Found: {0}", source.getCurrentItem()));
    }
    int i = 0;
    while (true) {
      // Checked before parsing so an extra value fails at the first surplus position, e.g. 3
      // columns and a 4th value.
      if (columns.size() > 0 && i >= columns.size()) {
        throw source.getError(Messages2.format("VALUES clause does not match with columns list."));
      }
      Expression2 next = TokenParser.parseExpression(source, this);
      if (next == null) {
        throw source.getError(Messages2.format("Expected value but statement ended prematurely."));
      }
      // A bare identifier in VALUES is kept as a string-typed value, not a column reference.
      if (next instanceof ColumnRef) {
        next = new ColumnExpression(ValueType.STRING, ((ColumnRef) next).getName());
      }
      items.add(next);

      // update with expression too
      if (columns.size() > 0) {
        // Assumes every entry of a non-empty column list is a ColumnRef; the replacement keeps the
        // name and carries the parsed value.
        ColumnRef columnRef = (ColumnRef) columns.get(i);
        ColumnRef newColumnRef = new ColumnRef(columnRef.getName(), next);
        columns.set(i, newColumnRef);
      }
      i++;

      if (!source.getNextItem().matches(",")) {
        break;
      }
      source.getFirstItem();
    }
    source.setPath(ColumnSet.CLOSE_PAREN.text);
    if (columns.size() > 0) {
      // Too few values is caught only after the closing parenthesis, e.g. 3 columns and 2 values.
      if (i < columns.size()) {
        throw source.getError(Messages2.format("VALUES clause does not match with columns list."));
      }
    }
  }

  public AbstractLoadStatement getSource() {
    return (AbstractLoadStatement) source;
  }

  public void setSource(AbstractLoadStatement source) {
    this.source = source;
  }

  public boolean isDefaultValues() {
    return defaultValues;
  }
}
