package LorbeVel;

import java.util.Stack;

public abstract class TraceSupport
  implements ProcessListener
{
  /**
   * Restored after every trace call so a raised level never leaks to later output.
   */
  protected static final LogLevel defaultLevel = LogLevel.UNKNOWN;
  protected final Object lock = new Object();
  protected final String modeName;
  protected int depth = 0;
  protected final int startId;
  protected final String label;
  /**
   * Set once the outermost operation has closed: later operations belong to reading the result,
   * so they are timed and logged at HIGH.
   */
  protected boolean timed;
  protected final boolean explainMode;
  protected boolean enabled = false;
  private final FlagStack flagStack = new FlagStack();
  private final TimeStack timeStack = new TimeStack();
  private long elapsedStart = -1L;
  protected LogLevel level = defaultLevel;
  
  protected TraceSupport(int startId, String label, boolean explainMode)
  {
    this.startId = startId;
    this.label = label;
    this.explainMode = explainMode;
    this.modeName = (explainMode ? "explain" : "tracing");
  }
  
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }
  
  /**
   * In non-explain mode this is always false; in explain mode it is the opposite of enabled.
   */
  protected boolean isTracing()
  {
    if (!this.explainMode) {
      return false;
    }
    return !this.enabled;
  }
  
  /**
   * In non-explain mode this is always true; in explain mode it equals enabled.
   */
  protected boolean isExplaining()
  {
    if (!this.explainMode) {
      return true;
    }
    return this.enabled;
  }
  
  protected abstract void traceStart(ResultHandle statement, String message, String[] names, String[] values)
    throws Exception;
  
  protected abstract void traceElement(ResultHandle statement, String description)
    throws Exception;
  
  protected abstract void traceIndexed(ResultHandle statement, String description, int index)
    throws Exception;
  
  protected abstract void traceBlock(AbstractDatabaseCatalog block, String description)
    throws Exception;
  
  protected abstract void traceStatement(String description)
    throws Exception;
  
  protected abstract void traceError(Exception error, ResultSet2 result)
    throws Exception;
  
  protected abstract void traceRequest(String text, TraceLevel traceLevel)
    throws Exception;
  
  protected abstract void traceData(int sourceIndex, String message)
    throws Exception;
  
  protected abstract void traceComplete(Cursor cursor, ClauseType type)
    throws Exception;
  
  protected abstract void traceEnd(ResultHandle statement)
    throws Exception;
  
  /**
   * In explain mode a logged step pushes a skip marker and no time, so the matching onError pops
   * it and nothing below is traced.
   */
  private boolean beginScope(boolean matches)
  {
    if ((!this.explainMode) || (!matches)) {
      return false;
    }
    this.flagStack.push(true);
    this.timeStack.push(-1L);
    return true;
  }
  
  @Override
  public void onElementStart(ResultHandle statement, String label, boolean suppressQuery, int iterations)
    throws Exception
  {
    // Every start pushes one flag and one time; onError pops them, so pushes and pops must stay
    // paired.
    this.flagStack.push(false);
    // -1 means untimed, so onError reports no elapsed value.
    this.timeStack.push(this.timed ? currentTimeMillis() : -1L);
    
    String message = label;
    String[] constraints;
    String[] details;
    if (this.explainMode)
    {
      constraints = new String[] { "new_query" };
      details = new String[] { StringUtils.fromBoolean(suppressQuery) };
      message = "Prepare to execute";
    }
    else
    {
      constraints = new String[] { "instance", "new_query" };
      details = new String[] { 
        StringUtils.fromInt(iterations), 
        StringUtils.fromBoolean(suppressQuery) };
    }
    // Timed runs log the start at HIGH; the finally block resets the level even if tracing throws.
    this.level = (this.timed ? LogLevel.HIGH : defaultLevel);
    try
    {
      traceStart(statement, message, constraints, details);
    }
    finally
    {
      this.level = defaultLevel;
    }
  }
  
  @Override
  public void onElementEnd(ResultHandle statement, OptimizationStep step)
    throws Exception
  {
    // Outside explain mode, or for unlogged steps, the step is traced; its time is kept only for
    // pushdown steps.
    if (beginScope(step.isLogged())) {
      return;
    }
    this.flagStack.push(false);
    this.timeStack.push(step.isPushdown() ? currentTimeMillis() : -1L);
    this.level = step.getLevel();
    try
    {
      traceElement(statement, step.getDescription());
    }
    finally
    {
      this.level = defaultLevel;
    }
  }
  
  @Override
  public void onElementIndexed(ResultHandle statement, OptimizationStep step, int index)
    throws Exception
  {
    if (beginScope(step.isLogged())) {
      return;
    }
    this.flagStack.push(false);
    this.timeStack.push(step.isPushdown() ? currentTimeMillis() : -1L);
    this.level = step.getLevel();
    try
    {
      traceIndexed(statement, step.getDescription(), index);
    }
    finally
    {
      this.level = defaultLevel;
    }
  }
  
  @Override
  public void onBlock(AbstractDatabaseCatalog block, OptimizationStep step)
    throws Exception
  {
    if (beginScope(step.isLogged())) {
      return;
    }
    this.flagStack.push(false);
    this.timeStack.push(step.isPushdown() ? currentTimeMillis() : -1L);
    this.level = step.getLevel();
    try
    {
      traceBlock(block, step.getDescription());
    }
    finally
    {
      this.level = defaultLevel;
    }
  }
  
  @Override
  public void onStatement(OptimizationStep step)
    throws Exception
  {
    if (beginScope(step.isLogged())) {
      return;
    }
    this.flagStack.push(false);
    this.timeStack.push(step.isPushdown() ? currentTimeMillis() : -1L);
    this.level = step.getLevel();
    try
    {
      traceStatement(step.getDescription());
    }
    finally
    {
      this.level = defaultLevel;
    }
  }
  
  @Override
  public void onError(Exception error, ResultSet2 result)
    throws Exception
  {
    // Both stacks are popped together to stay aligned; an empty stack yields no skip and no time.
    boolean shouldSkip = this.flagStack.pop();
    long startTime = this.timeStack.pop();
    if (shouldSkip)
    {
      this.elapsedStart = -1L;
      return;
    }
    if (startTime >= 0L) {
      // The elapsed time is kept only for traceError, which can read it once through
      // takeElapsedText.
      this.elapsedStart = (currentTimeMillis() - startTime);
    } else {
      this.elapsedStart = -1L;
    }
    try
    {
      traceError(error, result);
    }
    finally
    {
      this.elapsedStart = -1L;
    }
  }
  
  @Override
  public void onRequest(QueryLogMessage msg, TraceLevel lvl)
    throws Exception
  {
    // Calls inside a skipped scope are dropped; the top flag decides.
    if (this.flagStack.peek()) {
      return;
    }
    // Explain mode further drops flagged messages.
    if (this.explainMode) {
      if (msg.getFlagged()) {
        return;
      }
    }
    traceRequest(msg.getText(), lvl);
  }
  
  @Override
  public void onData(int sourceIndex, String message, boolean filtered)
    throws Exception
  {
    if (this.flagStack.peek()) {
      return;
    }
    if (this.explainMode) {
      if (filtered) {
        return;
      }
    }
    traceData(sourceIndex, message);
  }
  
  @Override
  public void onComplete(Cursor result, ClauseType type)
    throws Exception
  {
    if (this.flagStack.peek()) {
      return;
    }
    traceComplete(result, type);
  }
  
  @Override
  public void onEnd(ResultHandle statement)
    throws Exception
  {
    if (this.flagStack.peek()) {
      return;
    }
    traceEnd(statement);
  }
  
  static class FlagStack
  {
    /**
     * An empty stack reads as false, which means "do not skip".
     */
    private final Stack<Boolean> flags = new Stack();
    
    private FlagStack() {}
    
    public void push(boolean flag)
    {
      this.flags.push(Boolean.valueOf(flag));
    }
    
    public boolean pop()
    {
      if (isEmpty()) {
        return false;
      }
      return this.flags.pop().booleanValue();
    }
    
    public boolean peek()
    {
      if (isEmpty()) {
        return false;
      }
      return this.flags.peek().booleanValue();
    }
    
    public boolean isEmpty()
    {
      return this.flags.isEmpty();
    }
  }
  
  static class TimeStack
  {
    /**
     * An empty stack reads as -1, which means "no start time".
     */
    private final Stack<Long> times = new Stack();
    
    private TimeStack() {}
    
    public void push(long time)
    {
      this.times.push(Long.valueOf(time));
    }
    
    public long pop()
    {
      if (isEmpty()) {
        return -1L;
      }
      return this.times.pop().longValue();
    }
    
    public boolean isEmpty()
    {
      return this.times.isEmpty();
    }
  }
  
  /**
   * Returns null if the handle, its context or its query is missing.
   */
  protected static AbstractDatabaseCatalog planOf(ResultHandle info)
  {
    if (info == null) {
      return null;
    }
    ExprParser parser = info.getQuery() == null ? null : info.getQuery().getStatement();
    return parser == null ? null : parser.getStatement();
  }
  
  protected String describe(Object element, Database context)
    throws Exception
  {
    if ((element instanceof Expression2)) {
      return context.toSql((Expression2)element);
    }
    if ((element instanceof Expression)) {
      return context.formatTable((Expression)element);
    }
    if (element == ClauseMarker.PARTIAL_WHERE) {
      return "WHERE (partial)";
    }
    if (element == ClauseMarker.PARTIAL_GROUP_BY) {
      return "GROUP BY (partial)";
    }
    if ((element instanceof Join)) {
      // A join is described through its condition, which must be an Expression2.
      return context.toSql((Expression2)((Join)element).getCondition());
    }
    return null;
  }
  
  /**
   * The value is cleared on read, so a second call returns null.
   */
  protected String takeElapsedText()
  {
    if (this.elapsedStart < 0L) {
      return null;
    }
    String text = StringUtils.fromLong(this.elapsedStart);
    this.elapsedStart = -1L;
    return text;
  }
  
  private long currentTimeMillis()
  {
    return System.currentTimeMillis();
  }
}
