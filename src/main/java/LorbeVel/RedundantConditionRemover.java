package LorbeVel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Replaces a HAVING condition with the constant false predicate when a contradiction in it can be
 * proven.
 */
public class RedundantConditionRemover extends NestedAggregateVisitor {

  private final ContradictionChecker checker = new ContradictionChecker();

  @Override
  protected Condition rewriteHaving(Condition condition)
      throws Exception {
    boolean hasContradiction;
    if (condition instanceof ComparisonPredicate) {
      hasContradiction = checker.isDuplicateLookup((ComparisonPredicate) condition);
    } else {
      // The lookups map holds, per column key, either a single predicate or a list of null-only
      // predicates seen so far.
      hasContradiction = hasContradiction(condition, new HashMap<String, Object>());
    }
    return hasContradiction ? ComparisonPredicate.FALSE_PREDICATE : condition;
  }

  /**
   * Only AND chains are searched. An OR or any other node returns false, because one branch
   * contradicting does not make the whole condition false.
   */
  private boolean hasContradiction(Expression2 exp, HashMap<String, Object> lookups) throws Exception {
    if (exp instanceof ColumnExpression) {
      ColumnExpression column = (ColumnExpression) exp;
      if (column.hasValue()) {
        Value val = column.getValue();
        return val.getValueType() == ValueType.BOOLEAN
            && !val.getBoolean(true);
      }
    } else if (exp instanceof ComparisonPredicate) {
      ComparisonPredicate predicate = (ComparisonPredicate) exp;
      if (predicate.getOperator() == ComparisonOperator.FALSE) {
        return true;
      }
      Expression2 left = predicate.getLeft();
      if (left instanceof ColumnRef) {
        Expression2 right = predicate.getRight();
        if (right instanceof ColumnExpression || right instanceof CompositeTask) {
          final String key = checker.lookupKey((ColumnRef) left);
          final Object mapValue = lookups.get(key);
          if (mapValue == null) {
            lookups.put(key, predicate);
          } else if (mapValue instanceof ComparisonPredicate) {
            final ComparisonPredicate prevPredicate = (ComparisonPredicate) mapValue;
            // A predicate that is not null-only is simply replaced by the newer one, so only
            // null-only predicates are compared with each other.
            if (!checker.isNullOnlyCondition(prevPredicate)) {
              lookups.put(key, predicate);
            } else if (checker.isNullOnlyCondition(predicate)) {
              // The first two null-only predicates on the same key are checked against each other,
              // then stored together as a list.
              if (checker.compare(predicate, prevPredicate, -99, BoolOp.And)) {
                return true;
              }
              final ArrayList<ComparisonPredicate> list = new ArrayList<ComparisonPredicate>(2);
              list.add(prevPredicate);
              list.add(predicate);
              lookups.put(key, list);
            }
          } else if (checker.isNullOnlyCondition(predicate)) {
            @SuppressWarnings("unchecked")
            ArrayList<ComparisonPredicate> list = (ArrayList<ComparisonPredicate>) mapValue;
            for (ComparisonPredicate p : list) {
              if (checker.compare(predicate, p, -99, BoolOp.And)) {
                return true;
              }
            }
            list.add(predicate);
          }
        }
      }
    } else if (exp instanceof LogicalCondition) {
      LogicalCondition logExp = (LogicalCondition) exp;
      if (logExp.getOperator() == BoolOp.And) {
        return hasContradiction(logExp.getLeft(), lookups)
            || hasContradiction(logExp.getRight(), lookups);
      }
    }
    return false;
  }
}
