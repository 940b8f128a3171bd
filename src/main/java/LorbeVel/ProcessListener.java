package LorbeVel;

/**
 * Callback interface for processing events. 
 *
 */
public interface ProcessListener 
{

  void onElementStart(
    ResultHandle info, 
    String field, 
    boolean isArray, 
    int gridTypeId) 
    throws Exception;
  
  void onElementEnd(ResultHandle info, OptimizationStep data) throws Exception;
  
  void onElementIndexed(
    ResultHandle info, 
    OptimizationStep data, 
    int rowNumber) 
    throws Exception;
  
  void onBlock(AbstractDatabaseCatalog info, OptimizationStep data) 
      throws Exception;
  
  void onStatement(OptimizationStep data) throws Exception;
  
  void onError(Exception ex, ResultSet2 dumpInfo) throws Exception;
  
  void onRequest(QueryLogMessage op, TraceLevel level) 
      throws Exception;
  
  void onData(int count, String deltaCount, boolean isWrite) 
      throws Exception;
  
  void onComplete(Cursor count, ClauseType type) throws Exception;
  
  void onEnd(ResultHandle info) throws Exception;
  
  /**
   * onFinish and describe declare no checked exception, unlike the other callbacks.
   */
  void onFinish();

  /**
   * Gets a textual description of the listener.
   * @return The description.
   */
  String describe();
  
  public void onClose() throws Exception;

  /** Logs a message; the same as onRequest. */
  default void log(QueryLogMessage message, TraceLevel level) throws Exception
  {
    // log, logEvent and report all reach onRequest. Overriding one of them changes only that entry
    // point.
    onRequest(message, level);
  }

  /** Logs an event message; the same as onRequest. */
  default void logEvent(QueryLogMessage message, TraceLevel level) throws Exception
  {
    onRequest(message, level);
  }

  /** Reports a message; the same as onRequest. */
  default void report(QueryLogMessage message, TraceLevel level) throws Exception
  {
    onRequest(message, level);
  }

  /** Enters a traced scope for a query; the same as onElementStart. */
  default void enter(ResultHandle info, String label, boolean newQuery, int instanceId) throws Exception
  {
    // Arguments map by position: label to field, newQuery to isArray, instanceId to gridTypeId.
    onElementStart(info, label, newQuery, instanceId);
  }

  /** Enters a traced step of running a query; the same as onElementEnd. */
  default void step(ResultHandle info, OptimizationStep step) throws Exception
  {
    onElementEnd(info, step);
  }

  /** Leaves the current traced scope, with the error it failed with if any; the same as onError. */
  default void finish(Exception ex, ResultSet2 result) throws Exception
  {
    // ex and result are passed to onError unchanged.
    onError(ex, result);
  }

  /** Traces the end of running a query; the same as onEnd. */
  default void logExecution(ResultHandle info) throws Exception
  {
    onEnd(info);
  }
}
