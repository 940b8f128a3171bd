package LorbeVel;

import java.util.List;

/**
 * Annotates the table names of a query.
 */
final class TableNameAnnotator extends CollectorBase {
  public TableNameAnnotator(
      Context context,
      List<Exception> errors) {
    super(NodeType.AnnotateTableName, context, errors);
  }

  @Override
  public void rewriteJoin(Node inputNode, Options options) {
    // Join rewriting is delegated to a ReferenceResolver2 that has no context of its own; this
    // collector's context is passed at visit time.
    new ReferenceResolver2(null, errors).visit(inputNode, context, options);
  }

  @Override
  protected boolean isJoinCandidate(Node inputNode) {
    return isValidJoin(inputNode) || isOuterJoinCandidate(inputNode);
  }
}
