package LorbeVel;

/**
 * Represents TRUNCATE [TABLE] name [WITH (PARTITIONS (n [TO m], ...))], ended by an optional ';'.
 */
public class TruncatePartitionsStatement extends Node {
  private ColumnList<PartitionRange> partitions = null;

  public TruncatePartitionsStatement(BaseSqlTransformer context) {
    super(context);
  }

  @Override
  public void execute(NodeVisitor2 visitor) throws Exception {
    // Only the qualified table name is visited; the partition list is not passed to the visitor.
    visitor.visit(schema);
  }

  /**
   * Parses the tokens to populate the statement.
   *
   * @param tokenizer
   *          The parser.
   * @param context
   *          The context to which the entity being parsed is attached.
   * @throws Exception
   */
  public TruncatePartitionsStatement(Tokenizer tokenizer, BaseSqlTransformer context) throws Exception {
    super(context);

    tokenizer.expectKeyword("TRUNCATE");
    // The TABLE keyword is optional; "TRUNCATE t" and "TRUNCATE TABLE t" parse the same.
    if (tokenizer.peek().matches("TABLE"))
      tokenizer.next();

    parseTableName(tokenizer);
    parsePartitions(tokenizer);
    TokenParser.parseRemainder(this, tokenizer);
  }

  /**
   * @return the partitions
   */
  public ColumnList<PartitionRange> getPartitions() {
    return partitions;
  }

  @Override
  public Object clone() {
    // A null context is passed here because copyFrom supplies the state.
    TruncatePartitionsStatement instance = new TruncatePartitionsStatement(null);
    instance.copyFrom(this);
    return instance;
  }

  /**
   * Copies the values of the specified {@link TruncatePartitionsStatement} into
   * this instance.
   *
   * @param other
   *          The instance to copy.
   */
  @Override
  protected void copyFrom(AbstractDatabaseCatalog other) {
    super.copyFrom(other);

    TruncatePartitionsStatement stmt = (TruncatePartitionsStatement) other;
    // The partition list is cloned so changes to the copy do not alter the source's list.
    partitions = stmt.partitions == null ? null : (ColumnList<PartitionRange>) stmt.partitions.clone();
  }

  /**
   * Parses the name of the table being truncated.
   *
   * @param tokenizer
   *          The parser.
   * @throws Exception
   */
  private void parseTableName(Tokenizer tokenizer) throws Exception {
    if (tokenizer.peek().isEnd())
      throw tokenizer.getError(Messages2.get("Expected table name but statement ended prematurely."));

    TableName tableName = TokenParser.parseQualifiedName(tokenizer, getContext());

    name = tableName.getName();
    // The schema name is rebuilt from prefix, suffix and name so the visitor sees the fully
    // qualified table.
    schema = TableName.builder(tableName.getPrefix(), tableName.getSuffix(), name).build();
  }

  /**
   * Parses the partition options.
   *
   * @param tokenizer
   *          The parser.
   * @throws Exception
   */
  private void parsePartitions(Tokenizer tokenizer) throws Exception {
    // Without WITH, partitions stays null rather than empty, telling "no clause" apart.
    if (!tokenizer.peek().matches("WITH"))
      return;

    // Skip past the WITH and parentheses.
    tokenizer.next();
    tokenizer.expectSymbol("(");
    tokenizer.expectKeyword("PARTITIONS");
    tokenizer.expectSymbol("(");

    partitions = new ColumnList<>();

    // Parse until the ending parenthesis
    do {
      String left = parseValue(tokenizer);

      if (tokenizer.peek().matches("TO")) {
        // Skip the "TO"
        tokenizer.next();

        String right = parseValue(tokenizer);
        PartitionRange range = new PartitionRange(left, right);
        partitions.add(range);
      } else {
        PartitionRange range = new PartitionRange(left);
        partitions.add(range);
      }

      if (!tokenizer.peek().matches(","))
        break;

      tokenizer.next();

    } while (true);

    // Both closing parentheses are required, matching the "(" before PARTITIONS and the one after
    // it.
    tokenizer.expectSymbol(")");
    tokenizer.expectSymbol(")");
  }

  /**
   * Reads and returns a value from the supplied tokenizer.
   *
   * @param tokenizer
   *          The parser.
   * @throws Exception
   */
  private String parseValue(Tokenizer tokenizer) throws Exception {
    Token value = tokenizer.peek();
    if (value.isEnd())
      throw tokenizer.getError(Messages2.get("Expected value but statement ended prematurely."));

    // Only numeric tokens are accepted as partition bounds; identifiers or strings are rejected
    // with the offending token's text.
    if (value.type != TokenType.Number)
      throw tokenizer.getError(Messages2.get("Unexpected token encountered: [{0}].", new Object[] { value.value }));

    tokenizer.next();
    return value.value;
  }
}
