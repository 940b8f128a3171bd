package LorbeVel;

/**
 * Table change of type DROP_CONSTRAINT that holds the table name it applies to.
 */
public class DropConstraintStatement extends UpdateTarget {
  private final TableName statement;

  public DropConstraintStatement(TableName statement) {
    super(TableChangeType.DROP_CONSTRAINT);
    this.statement = statement;
  }

  public TableName getStatement() {
    return statement;
  }
}
