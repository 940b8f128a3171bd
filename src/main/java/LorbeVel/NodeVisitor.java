package LorbeVel;

import java.util.List;

/**
 * Join visitor that rewrites a node by running an error-collecting visitor over it with this
 * visitor's error list.
 */
final class NodeVisitor extends AbstractJoinVisitor {
    public NodeVisitor(DataSource context, List<Exception> options, NodeType errors) {
        super(errors, context, options);
    }

    @Override
    public void rewriteJoin(AbstractDatabaseCatalog node, ProviderContext dataSource) {
        try {
            (new ErrorCollectingVisitor((ExpressionVisitor) null, this.errors)).visit(node, this.context, dataSource);
        } catch (Exception e) {
            this.errors.add(e);
        }
    }

    @Override
    protected boolean isJoinCandidate(AbstractDatabaseCatalog node) {
        return this.isValidJoin(node);
    }
}
