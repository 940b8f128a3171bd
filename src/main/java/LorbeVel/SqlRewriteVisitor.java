package LorbeVel;

/**
 * Visitor that rewrites a select statement for native execution.
 */
final class SqlRewriteVisitor extends QueryRewriter {

  /**
   * Connection passed on to the native rewriter on every visit.
   */
  private NativeConnection connection;

  /**
   * Instantiates new visitor object over specified initializing visitor.
   * @param visitor initializing visitor.
   * @param conn the connection the statement is rewritten for.
   */
  public SqlRewriteVisitor(QueryRewriter visitor, NativeConnection conn) { 
    super(visitor);
    this.connection = conn;
  }

  /**
   * Rewrites the visited select statement.
   * @param select the statement to be visited. 
   * @throws Exception if the statement cannot be rewritten.   
   */
  @Override
  protected void visit(SelectNode select) throws Exception {
    // A new rewriter is made per select, so no state is shared between statements.
    NativeSqlRewriter rewriter= new NativeSqlRewriter(connection);
    ExprParser dp = new ExprParser(select);
    rewriter.rewrite(dp);
  }   

}
