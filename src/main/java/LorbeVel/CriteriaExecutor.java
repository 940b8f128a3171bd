package LorbeVel;

import java.util.List;

/**
 * Visitor class which executes criteria nodes
 *
 */
final class CriteriaExecutor extends AbstractJoinVisitor 
{
    
  /**
   * Creates this visitor.
   * 
   * @param node          start node
   * @param execErrors    list to store execution errors in
   */
  public CriteriaExecutor(DataSource node, List<Exception> execErrors) 
  {
    super(NodeType.Criteria, node, execErrors);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void rewriteJoin(AbstractDatabaseCatalog node, ProviderContext control) 
  {
    
    ExprParser selectNode = new ExprParser(node);
  
    try {
      // Failures are added to errors rather than thrown, so the caller checks the list after the
      // visit.
      new ExpressionSimplifier(false).processStatement(selectNode);
    } catch (Exception ex) {
      errors.add(ex);
    }
  } 
 
  // Ensure only valid joins get executed
  @Override
  protected boolean isJoinCandidate(AbstractDatabaseCatalog join) {
    // Only joins that pass isValidJoin are visited.
    return isValidJoin(join);
  }
}
