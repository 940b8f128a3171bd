package LorbeVel;

/**
 * Rewrites parsed query requests and statements into evaluation results. The handler is set
 * through setHandler.
 */
public interface QueryRewriter2
{
  EvaluationResult rewriteQuery(QueryRef request)
    throws Exception;
  
  EvaluationResult rewriteUpdate(QueryStatement statement)
    throws Exception;
  
  EvaluationResult rewriteSelect(QueryRef request)
    throws Exception;
  
  void setHandler(SchemaAccess source);
}
