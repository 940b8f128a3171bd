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
  public Clock handle(StatementMessage message)
    throws Exception
  {
    // Every statement is logged and recorded, and gets a new DefaultClock.
    logger.log(2, this.node.getName(), 
      StatementMessage.typeName(message.getType()) + " " + message.getText());
    this.recorder.record(message.getText());
    return new DefaultClock();
  }
}
