package LorbeVel;

import java.util.List;

final class AnonymousAliasVisitor extends CollectorBase
{

    public AnonymousAliasVisitor(DataSource context, List<Exception> errors)
    {
        super(NodeType.AnonymousAlias, context, errors);
    }
    
    @Override
    public void rewriteJoin(Node node, Options options)
    {
        // Every call gets a fresh resolver and visitor, so nothing carries over from one join to
        // the next.
        new AliasAnonymizingVisitor(new NameResolver(null, this.errors), this.errors).visit(node, this.context, options);
    }

    @Override
    protected boolean isJoinCandidate(Node node)
    {
        return isValidJoin(node);
    }

}
