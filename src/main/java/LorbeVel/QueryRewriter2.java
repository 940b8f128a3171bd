package LorbeVel;

/**
 * Rewrites parsed query requests and statements into evaluation results. The handler is set
 * through setHandler.
 */
public interface QueryRewriter2
{
  Cursor rewriteQuery(QueryRef request)
    throws Exception;
  
  Cursor rewriteUpdate(QueryStatement statement)
    throws Exception;
  
  Cursor rewriteSelect(QueryRef request)
    throws Exception;
  
  void setHandler(SchemaAccess source);
}
