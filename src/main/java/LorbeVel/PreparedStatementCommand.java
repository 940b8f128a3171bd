package LorbeVel;

final class PreparedStatementCommand
  extends DatabaseRouter
{

  private final EntryTable entries;


  public PreparedStatementCommand(TaskContext context, SourceNode source, EntryTable entries)
  {
    super(context, source);

    this.entries = entries;
  }


  @Override
  public Clock handle(Command parameters)
    throws Exception
  {
    connection.log(
      2,
      database.getName(),
      Command.typeName(parameters.getType()) + " " + parameters.getStatementName());

    // Get a statement.
    QueryEntry statement = entries.getEntry(parameters.getStatementName());

    if (statement == null)
      throw ErrorFactory2.create(
        new DataSourceException(Localizer.text("No prepared SQL statement.")));

    // Create a holder for the statement's parameter values.
    statement.filterValues = new Object[statement.filterColumns.length];

    // Return a write task.
    return new WriteTask(database, metadataProvider, false);
  }

}
