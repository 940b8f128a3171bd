package LorbeVel;

import java.util.List;

final class AnonymousAliasVisitor extends AbstractJoinVisitor
{

    public AnonymousAliasVisitor(DataSource context, List<Exception> errors)
    {
        super(NodeType.AnonymousAlias, context, errors);
    }
    
    @Override
    public void rewriteJoin(AbstractDatabaseCatalog node, ProviderContext options)
    {
        // Every call gets a fresh visitor, so nothing carries over from one join to
        // the next.
        try {
            new AliasAnonymizingVisitor(null, this.errors).visit(node, this.context, options);
        } catch (Exception e) {
            this.errors.add(e);
        }
    }

    @Override
    protected boolean isJoinCandidate(AbstractDatabaseCatalog node)
    {
        return isValidJoin(node);
    }

}
