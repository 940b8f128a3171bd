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
  
  void onComplete(ResultCursor count, ClauseType type) throws Exception;
  
  void onEnd(ResultHandle info) throws Exception;
  
  void onFinish();

  /**
   * Gets a textual description of the listener.
   * @return The description.
   */
  String describe();
  
  public void onClose() throws Exception;
}
