package LorbeVel;

/**
 * Rewrites parsed query requests and statements into evaluation results. The handler is set
 * through setHandler.
 */
public interface QueryRewriter2
{
  EvaluationResult rewriteQuery(QueryRequest request)
    throws Exception;
  
  EvaluationResult rewriteUpdate(QueryStatement statement)
    throws Exception;
  
  EvaluationResult rewriteSelect(QueryRequest request)
    throws Exception;
  
  void setHandler(SchemaAccess source);
}
