package LorbeVel;

import java.util.List;

/**
 * Visitor that propagates join criteria into joins that both pass isValidJoin and support
 * batching.
 */
final class PropagateJoinTask extends AbstractJoinVisitor
   {
  public PropagateJoinTask(DataSource source,List<Exception> errors)
     {
     super(NodeType.PropagateJoinCriteria,source,errors);
     }

  @Override
  public void rewriteJoin(AbstractDatabaseCatalog join,ProviderContext context)
   {
   (new FieldMatcher(null,errors)).apply((AbstractLoadStatement)join,this.context,context);
   }

  @Override
  protected boolean isJoinCandidate(AbstractDatabaseCatalog join)
    {
    return isValidJoin(join) && join.supportsBatch();
    }

   }
