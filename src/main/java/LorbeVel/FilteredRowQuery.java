package LorbeVel;

import java.util.List;

class FilteredRowQuery extends AbstractPredicateEvaluator {
   FilteredRowQuery(WhereClause conditions, Expression currentScope, EvaluationScope options, QueryContext3 context, boolean supportsCriteriaMap, boolean left) {
      super(conditions, currentScope, options, context, supportsCriteriaMap, left);
   }

   @Override
   protected boolean matchesNode(Clause clauseExpr, boolean isValueTest) {
      // A value test against empty conditions is settled as TRUE here, and false tells the caller
      // not to evaluate further.
      if (isValueTest && this.pushdown.isEmpty()) {
         this.context.setResult(TriState.TRUE);
         return false;
      } else {
         return true;
      }
   }

   @Override
   protected ExpressionSet evaluate(Clause clauseExpr, Clause filterExpr, boolean supportsCriteriaMap, boolean left) throws Exception {
      ProcessListener token = this.pushdown.getEnvironment();
      InSubqueryCriteria subquery = (InSubqueryCriteria)clauseExpr;
      String additionalFilter = null;
      List targets = subquery.getTargetValues(token, false);
      // Only a single target tuple is pushed down; anything else ends with the filter "FALSE".
      if (targets != null && targets.size() == 1) {
         if (this.pushdown.hasInFilterSupport()) {
            ((InListFilter)filterExpr).disableCollect();

            try {
               List targetFilter = ((InListFilter)filterExpr).getInFilterValues(supportsCriteriaMap);
               ExpressionSet result = this.context.buildInSet((Expression) this.target, new SearchScope(SearchScope.Level.Ultimate, -1), (Expression2[])targets.get(0), null, targetFilter, null, left, this.getCachedResult(), this.options);
               if (result != null) {
                  return result;
               }

               // A null pushdown result disables the criteria map, and the filter is then
               // evaluated as "FALSE" below.
               supportsCriteriaMap = false;
            } finally {
               ((InListFilter)filterExpr).enableCollect();
            }
         } else {
            additionalFilter = ((InListFilter)filterExpr).getSqlFilter(supportsCriteriaMap);
         }

         if (additionalFilter != null) {
            StringBuilder inBuffer = new StringBuilder();
            // The result is the SQL of the target columns followed by the IN filter. For example,
            // "a IN (1,2)".
            inBuffer.append(Database.createDefault().toSql(new CompositeTask((Expression2[])targets.get(0))));
            inBuffer.append(" ").append(additionalFilter);
            additionalFilter = inBuffer.toString();
         }
      }

      CriteriaMap or = null;
      // No usable filter means no rows match.
      if (additionalFilter == null) {
         this.setResultFalse();
         additionalFilter = "FALSE";
      } else if (this.isConstant) {
         targets = subquery.getTargets(token, false);
         if (targets != null && targets.size() == 1) {
            this.setArgs((Expression3[])targets.get(0));
            this.setArgsList(((InListFilter)filterExpr).getFilterExpressions(supportsCriteriaMap));
            or = this.context.buildCriteria((Expression) this.target, this.scope, this.options, this.getArgs(), this.getArgsList());
         }
      }

      return new ExpressionSet(this.isConstant, additionalFilter, this.getCachedResult(), or, this.options);
   }
}
