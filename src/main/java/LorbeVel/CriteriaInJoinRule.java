package LorbeVel;

import java.util.List;

final class CriteriaInJoinRule
  extends AbstractJoinVisitor
{

  public CriteriaInJoinRule(DataSource namingContext, List<Exception> errors)
  {
    super(NodeType.CriteriaInJoin, namingContext, errors);
  }


  @Override
  public void rewriteJoin(AbstractDatabaseCatalog statement, ProviderContext options)
  {
    new JoinCriteriaRewriter(null, errors).rewrite(
      (AbstractLoadStatement)statement,
      context,
      options);
  }


  @Override
  protected boolean isJoinCandidate(AbstractDatabaseCatalog join)
  {
    return isValidJoin(join);
  }

}
