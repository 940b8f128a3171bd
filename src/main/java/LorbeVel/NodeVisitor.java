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
        (new ErrorCollectingVisitor((AbstractDataTransferProvider) null, this.errors)).visit(node, this.context, dataSource);
    }

    @Override
    protected boolean isJoinCandidate(AbstractDatabaseCatalog node) {
        return this.isValidJoin(node);
    }
}
