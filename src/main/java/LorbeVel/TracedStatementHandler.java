package LorbeVel;

final class TracedStatementHandler
  extends DatabaseRouter
{
  private final EntryTable recorder;
  
  public TracedStatementHandler(TaskContext mp, SourceNode node, EntryTable rt)
  {
    super(mp, node);
    this.recorder = rt;
  }
  
  @Override
  public Clock handle(Command message)
    throws Exception
  {
    // Every statement is logged and recorded, and answered with the entry recorded for it.
    connection.log(2, this.database.getName(), 
      Command.typeName(message.getType()) + " " + message.getText());
    // The columns are those of the statement's table in the database it runs on.
    ExprParser statement = ExprParser.parse(message.getText());
    String dbName = databaseOf(ResolvedStatement.of(statement.getText(), statement.getStatement()));
    return new DefaultClock(this.database, this.recorder.record(statement, resolveDatabase(new String[] { dbName })));
  }
}
