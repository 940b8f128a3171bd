package LorbeVel;

import java.util.List;

final class ComparisonQuantifierChecker extends AbstractJoinVisitor {
  public ComparisonQuantifierChecker(DataSource context, List<Exception> errors) {
    super(NodeType.ComparisonQuantifier, context, errors);
  }

  /**
   * Errors from checking are collected, not thrown, so later nodes are still checked.
   */
  @Override
  public void rewriteJoin(AbstractDatabaseCatalog node, ProviderContext options) {
    try {
      new ExpressionChecker().check(new ExprParser(node));
    } catch (Exception e) {
      this.errors.add(e);
    }

  }

  @Override
  protected boolean isJoinCandidate(AbstractDatabaseCatalog node) {
    return this.isValidJoin(node);
  }
}
