package LorbeVel;

import java.util.List;

final class CriteriaInJoinRule
  extends AbstractJoinVisitor
{

  public CriteriaInJoinRule(Context namingContext, List<Exception> errors)
  {
    super(NodeType.CriteriaInJoin, namingContext, errors);
  }


  @Override
  public void rewriteJoin(Node statement, Options options)
  {
    new JoinCriteriaRewriter(null, errors).rewrite(
      (AbstractLoadStatement)statement,
      context,
      options);
  }


  @Override
  protected boolean isJoinCandidate(Node join)
  {
    return isValidJoin(join);
  }

}
