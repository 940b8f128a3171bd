package LorbeVel;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Join node that turns master-key equalities from the criteria into a filter and applies it to
 * each row pair.
 */
class MergeJoinNode extends QueuedLookaheadWalker {
   private Container filter;
   private List<Expression3> masterKeys;

   MergeJoinNode(List<Expression3> masterKeys, JoinEvaluator context) {
      super(context);
      this.masterKeys = masterKeys;
   }

   /**
    * Folds filters into a left-deep AND chain; the first filter is returned as is.
    */
   private Container combineFilters(Container left, Container right) {
      if (left == null) {
         return right;
      } else {
         LogicalCondition condition = new LogicalCondition(left.getCondition(), BoolOp.And, right.getCondition());
         LogicalExpressionNode node = new LogicalExpressionNode(condition, null, null, false);
         node.setLeft(left);
         node.setRight(right);
         return node;
      }
   }

   private boolean matchesFilter(Target row) throws Exception {
      // No filter means no row matches.
      return this.filter != null && this.filter.evaluate(row).equals(TriState.TRUE);
   }

   void buildJoinFilter(CriteriaMap criteria, int offset) throws Exception {
      HashSet<Expression3> matchedKeys = null;

      try {
         if (criteria != null) {
            matchedKeys = new HashSet<>();
            Container combined = null;
            for (ComparableRecord record : criteria.keySet()) {
               Disjunction disjunction = criteria.get(record);
               Expression3 detailExpr = record.getExpression().withCurrentContext();
               // The detail expression is shifted by offset so it addresses the detail side of the
               // joined row.
               detailExpr.setPosition(detailExpr.getPosition() + offset);
               Iterator iterator = disjunction.iterator();
               // only the first branch of the criteria is used
               if (iterator.hasNext()) {
                  for (Constraint constraint : (PredicateList) iterator.next()) {
                     if (constraint.getOperator() != ComparisonOperator.EQUAL) {
                        continue;
                     }

                     for (Expression3 masterKey : this.masterKeys) {
                        Expression3 keyExpr = constraint.getRecord().getExpression();
                        // Name and table are compared without case; one constraint may match
                        // several master keys.
                        if (QueryUtils.equalsIgnoreCase(keyExpr.getName(), masterKey.getName()) && QueryUtils.equalsIgnoreCase(keyExpr.getTable().getName(), masterKey.getTable().getName())) {
                           matchedKeys.add(masterKey);
                           Expression3 keyCopy = keyExpr.withCurrentContext();
                           ComparisonPredicate predicate = new ComparisonPredicate(keyCopy.getColumn(), ComparisonOperator.EQUAL, detailExpr.getColumn());
                           WhereClause clause = new WhereClause(predicate, null, null, false);
                           clause.setLeft(keyCopy);
                           clause.setRight(detailExpr);
                           clause.bind(criteria.getContext());
                           combined = this.combineFilters(combined, clause);
                        }
                     }
                  }
               }
            }

            this.filter = combined;
         }
      } catch (Throwable e) {
         // Any failure with incomplete key coverage is reported as unsupported merge join and
         // clears the filter.
         if (matchedKeys == null || matchedKeys.size() != this.masterKeys.size() || this.filter == null) {
            this.filter = null;
            throw new Exception("Master keys cannot be joined by merge join");
         }
         throw e;
      }

      // Every master key must be matched by an equality, otherwise the node refuses the merge
      // join.
      if (matchedKeys == null || matchedKeys.size() != this.masterKeys.size() || this.filter == null) {
         this.filter = null;
         throw new Exception("Master keys cannot be joined by merge join");
      }
   }

   @Override
   protected Target filterRow(Target left, Target right, Target row) throws Exception {
      Target result = super.filterRow(left, right, row);
      if (result != null) {
         return result;
      } else {
         Target joined = this.evaluate(left, right);
         if (!this.matchesFilter(joined)) {
            return null;
         } else {
            // A passing pair yields only the side given by the join type, not the combined row.
            return this.joinType() == RowMode.LEFT ? this.evaluate(left, null) : this.evaluate(null, right);
         }
      }
   }

   @Override
   public void collect(Target row, List<Target> results) throws Exception {
      super.collect(row, results);
      // Left join keeps an unmatched left row paired with nulls.
      if (results.size() == 0 && this.joinType() == RowMode.LEFT) {
         results.add(this.evaluate(row, null));
      }

   }
}
