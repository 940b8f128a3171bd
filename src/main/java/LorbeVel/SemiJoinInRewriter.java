package LorbeVel;

import java.util.List;

/**
 * Rewrites semi and anti joins written as IN subqueries.
 */
final class SemiJoinInRewriter extends AbstractJoinVisitor
{
   public SemiJoinInRewriter ( DataSource dataSource, List<Exception> errors) {
      super ( NodeType.SemiAntiJoinIN, dataSource, errors) ;
   }

   @Override
   public void rewriteJoin ( AbstractDatabaseCatalog sourceQuery, ProviderContext context) {
      // The rewriters are chained inside out; each wraps the next, and all share one error list.
      SubJoinRewriter subJoinRewriter = new SubJoinRewriter ( NodeType.SemiAntiJoinIN, null, errors) ;
      SemiJoinVisitor semiJoinVisitor = new SemiJoinVisitor ( subJoinRewriter, errors) ;
      Scope3 joinRewriter = new Scope3 ( semiJoinVisitor, errors) ;
      SubqueryRewriter2 subQueryRewriter = new SubqueryRewriter2 ( joinRewriter, errors) ;

      subQueryRewriter.rewrite ( ( QueryNode) sourceQuery, this.context, context) ;
   }

   @Override
   protected boolean isJoinCandidate ( AbstractDatabaseCatalog visitable) {
      JoinCandidateChecker checker = new JoinCandidateChecker()   ;

      try {
         checker.check ( visitable) ;
      }
      catch ( Exception e) {
         errors.add ( e) ;
      }

      return checker.isCandidate() ;
   }
}
