package LorbeVel;

import java.util.List;

/**
 * Applies DistinctFromRewriter to the statement kinds accepted by isJoinCandidate. A failure is
 * collected in errors, not thrown.
 */
public final class StatementVisitor extends AbstractJoinVisitor {

   public StatementVisitor(DataSource context, List<Exception> errorList) {
        super(NodeType.DistinctFrom, context, errorList);
    }
    
     @Override
     public void rewriteJoin(AbstractDatabaseCatalog joinNode, ProviderContext providerContext) {
        try {
             new DistinctFromRewriter().rewrite(new ExprParser(joinNode));
        } catch (Exception e) {
            errors.add(e);
        }
    }
     
     @Override
     protected boolean isJoinCandidate(AbstractDatabaseCatalog expr) {
        return expr instanceof InsertStatement || expr instanceof SubqueryTable || expr instanceof NestedQuery || 
        		expr instanceof AbstractLoadStatement || expr instanceof MergeStatement;
    }
}
