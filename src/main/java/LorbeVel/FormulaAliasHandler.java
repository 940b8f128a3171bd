package LorbeVel;

import java.util.List;

/**
 * Handles formula alias nodes.
 * 
 */
final class FormulaAliasHandler extends AbstractJoinVisitor {

  /**
   * Constructs a handler instance
   * 
   * @param ds The datasource
   * @param errors The errors
   */
  public FormulaAliasHandler(DataSource ds, List<Exception> errors) {
    super(NodeType.FormulaAlias, ds, errors);
  }

  /**
   * Assigns column names below the given node
   * 
   * @param root the root node
   * @param context Execution context
   */
  @Override
  public void rewriteJoin(AbstractDatabaseCatalog root, ProviderContext context) {
    ColumnNameAssigner assigner = new ColumnNameAssigner(null, errors);
    // Column names are assigned with this handler's context and the execution context that is
    // passed in.
    try {
      assigner.visit(root, this.context, context);
    } catch (Exception e) {
      this.errors.add(e);
    }
  }

  /**
   * Determine whether the item is a load statement with items
   * 
   * @param item The node to check
   * @return true if it is a candidate, false otherwise
   */
  @Override
  protected boolean isJoinCandidate(AbstractDatabaseCatalog item) {
    // Only load statements that produce at least one item are candidates.
    if (!(item instanceof AbstractLoadStatement))
      return false;
    return item.createItems().size() != 0;
  }

}
