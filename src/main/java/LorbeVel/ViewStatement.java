package LorbeVel;

/**
 * A class to represent a CREATE VIEW statement
 *
 */

public class ViewStatement extends Node {
  private boolean isLocal = false;
  private boolean isDerived = false;

  /** The column list of the view. */
  private RowList<Column> viewBody = null;

  /** The AS clause of the view. */
  private AbstractLoadStatement asClause = null;

  public ViewStatement(Tokenizer tokenizer, BaseSqlTransformer context)
      throws Exception {
    super(context);
    parseViewHeader(tokenizer);
  }

  /**
   * Used by clone, which fills the fields through copyFrom.
   */
  public ViewStatement(BaseSqlTransformer context) {
    super(context);
  }

  public void setAsClause(AbstractLoadStatement asClause) {
    this.asClause = asClause;
  }

  public void setLocal(boolean isLocal) {
    this.isLocal = isLocal;
  }

  private void parseViewHeader(Tokenizer tokenizer) throws Exception {
    // Takes the first token before peeking at the next, which may be one of the LOCAL or DERIVED
    // modifiers.
    tokenizer.getFirstItem();
    ColumnSet cols = tokenizer.getNextItem();
    if (cols.matchesText("LOCAL")) {
      tokenizer.getFirstItem(); /* Consume 'local' */
      isLocal = true;
    } else if (cols.matchesText("DERIVED")) {
      tokenizer.getFirstItem(); /* consume 'derived' */
      isDerived = true;
    }
    tokenizer.setPath("VIEW");
    // The view name is taken from the parsed schema object.
    schema = TokenParser.parseSchema(tokenizer, context);
    name = schema.getName();

    // The column list is optional. If it is missing, viewBody stays null and createItems returns
    // null.
    if (tokenizer.getNextItem().equals(ColumnSet.LIST_START)) {
      // It's a list of columns
      tokenizer.getFirstItem();
      viewBody = TokenParser.parseColumnList(tokenizer, this);
      tokenizer.setPath(ColumnSet.LIST_END.text);
    }

    tokenizer.setPath("AS");
    asClause = TokenParser.parseStatement(tokenizer, context);
  }

  /**
   * Has no action of its own when executed.
   */
  @Override
  public void execute(NodeVisitor2 delegate) throws Exception {
  }

  @Override
  public Object clone() {
    ViewStatement rval = new ViewStatement(null);
    rval.copyFrom(this);
    return rval;
  }

  @Override
  public RowList<Column> createItems() {
    return viewBody;
  }

  public AbstractLoadStatement getAsClause() {
    return asClause;
  }

  public boolean isLocalView() {
    return isLocal;
  }
  public boolean isDerivedView() {
    return isDerived;
  }
  @Override
  protected void copyFrom(AbstractDatabaseCatalog rhs) {
    super.copyFrom(rhs);
    ViewStatement src = (ViewStatement) rhs;
    // This copies references, so the clone shares the column list and the AS clause with its
    // source.
    viewBody = src.createItems();
    asClause = src.getAsClause();
    isLocal = src.isLocalView();
    isDerived = src.isDerivedView();
  }
}
