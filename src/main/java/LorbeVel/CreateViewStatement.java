package LorbeVel;

/**
 * Parses CREATE [LOCAL | DERIVED] VIEW name [(columns)] AS query.
 */
public class CreateViewStatement extends Node
{
  private ColumnList<Column> columns = null;
  private boolean local;
  private boolean derived;
  private AbstractLoadStatement query = null;

  private CreateViewStatement(BaseSqlTransformer context)
  {
    super(context);
  }

  public CreateViewStatement(ConnectionWrapper3 cursor, BaseSqlTransformer rc) throws Exception
  {
    super(rc);
    parseView(cursor);
  }

  private void parseView(ConnectionWrapper3 cursor) throws Exception
  {
    ColumnSet token = cursor.getNextItem();
    if (token.matches("LOCAL"))
    {
      this.local = true;
      // Consumes the modifier token only after it has been matched.
      cursor.getFirstItem();
    }
    else if (token.matches("DERIVED"))
    {
      this.derived = true;
      cursor.getFirstItem();
    }

    cursor.setPath("VIEW");
    this.schema = TokenParser.parseQualifiedName(cursor, this.context);
    this.name = this.schema.getName();

    // The column list is optional and needs a closing parenthesis.
    if (cursor.getNextItem().equals(ColumnSet.OPEN_PAREN))
    {
      cursor.getFirstItem();
      this.columns = TokenParser.parseColumns(cursor, this);
      cursor.setPath(ColumnSet.CLOSE_PAREN.text);
    }

    cursor.setPath("AS");
    this.query = TokenParser.parseQuery(cursor, this.context);
  }

  /**
   * Does nothing when executed.
   */
  @Override
  public void execute(NodeVisitor2 ctx)
    throws Exception
  {
  }

  /**
   * The private constructor skips parsing, and copyFrom then fills in the fields.
   */
  @Override
  public Object clone()
  {
    CreateViewStatement result = new CreateViewStatement(this.context);
    result.copyFrom(this);
    return result;
  }

  @Override
  protected void copyFrom(AbstractDatabaseCatalog obj)
  {
    super.copyFrom(obj);
    CreateViewStatement rhs = (CreateViewStatement) obj;

    // Columns and query are shared with the source object, not deep-copied.
    this.columns = rhs.createItems();
    this.local = rhs.isLocal();
    this.derived = rhs.isDerived();
    this.query = rhs.getQuery();
  }

  @Override
  public ColumnList<Column> createItems()
  {
    return this.columns;
  }

  public boolean isLocal()
  {
    return this.local;
  }

  public boolean isDerived()
  {
    return this.derived;
  }

  public AbstractLoadStatement getQuery()
  {
    return this.query;
  }
}
