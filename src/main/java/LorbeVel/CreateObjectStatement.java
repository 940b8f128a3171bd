package LorbeVel;

/**
 * A statement on a database or user object
 */
final class CreateObjectStatement extends Node {

  /**
   * The type of the object
   */
  private ObjectKind objectType;

  /**
   * The name of the object
   */
  private String objectName;

  /**
   * Default constructor
   */
  public CreateObjectStatement() {
    super(null);
  }

  /**
   * Constructs a new instance initialized from parser
   * 
   * @param p the parser
   * @throws Exception when an error happens
   */
  public CreateObjectStatement(ConnectionWrapper3 p) throws Exception {
    super(null);
    // The first token must be DATABASE or USER; anything else fails with the token's value and the
    // parser position.
    ColumnSet curr = p.getFirstItem();

    if (curr.matches("DATABASE")) {
      objectType = ObjectKind.DATABASE;
    } else if (curr.matches("USER")) {
      objectType = ObjectKind.USER;
    } else {
      throw p.getError(Messages2.format(
          "Unknown token {0} encountered during parsing at position {1}", curr.value, p.getCount()));
    }

    // optional IF EXISTS clause
    if (p.getNextItem().matches("IF")) {
      p.getFirstItem();
      p.setPath("EXISTS");
    }

    ObjectNameReader dn = new ObjectNameReader(p);

    dn.parse();

    objectName = dn.getName();
  }

  @Override
  public void execute(NodeVisitor2 v) throws Exception {

  }

  @Override
  public Object clone() {
    // The copy shares only the kind and the name, which are both immutable, so a shallow copy is
    // enough.
    CreateObjectStatement result = new CreateObjectStatement();
    result.objectType = objectType;
    result.objectName = objectName;
    return result;
  }
}
