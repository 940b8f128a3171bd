package LorbeVel;

import java.util.List;

public final class RemoveCatalogColumnQualifierRewriter extends AbstractJoinVisitor {
  public RemoveCatalogColumnQualifierRewriter(DataSource conn, List<Exception> errors) {
    super(NodeType.RemoveCatalogColumnQualifier, conn, errors);
  }

  @Override
  public void rewriteJoin(AbstractDatabaseCatalog root, ProviderContext cxt) {
    // Rewriting is handed to a new JoinRewriter with no parent visitor; errors go into this
    // visitor's list.
    JoinRewriter v = new JoinRewriter(null, errors);
    v.rewrite(root, this.context, cxt);
  }

  @Override
  protected boolean isJoinCandidate(AbstractDatabaseCatalog root) {
    // Only nodes that pass isValidJoin are rewritten.
    return isValidJoin(root);
  }
}
