package LorbeVel;

/**
 * Turns "CASE WHEN x IN (...) OR x IS NULL THEN v ... END <> v" into "x NOT IN (...) AND x IS NOT
 * NULL", so the filter no longer wraps the column in a CASE.
 */
public class NotEqualCaseRewriter extends SqlTreeTransformer {
  /**
   * Rewrites any CASE expression filters that can be optimized
   */
  @Override
  protected Condition rewriteCondition(Condition cond) throws Exception {
    return rewriteExpression(cond);
  }

  /**
   * Only AND/OR trees and comparisons whose left side is a function and right side a constant are
   * examined; any other shape comes back unchanged.
   */
  private static Condition rewriteExpression(Condition expr) throws Exception {
    // Recursively scan the WHERE for simple comparisons
    if (expr instanceof LogicalCondition) {
      LogicalCondition and = (LogicalCondition)expr;
      Expression2 left = and.getLeft();
      Expression2 right = and.getRight();
      if (left instanceof Condition) {
        left = rewriteExpression((Condition)left);
      }
      if (right instanceof Condition) {
        right = rewriteExpression((Condition)right);
      }

      // A new node is built even when neither side changed, so the input tree is never modified in
      // place.
      return new LogicalCondition(left, and.getOperator(), right);
    } else if (expr instanceof ComparisonPredicate) {
      ComparisonPredicate bp = (ComparisonPredicate)expr;
      if (bp.getLeftOperand() instanceof FunctionExpression &&
              bp.getRightOperand() instanceof ColumnExpression) {
        FunctionExpression ce = (FunctionExpression)bp.getLeftOperand();
        String value = bp.getRightOperand().getValue().asString("");

        // If the case expression is a CASE that we may rewrite,
        // return a rewritten version of it
        if (ce.getFunctionName().equals("CASE")) {
          ColumnList<Expression2> ops = ce.getArguments();
          // Argument 1 must be the OR condition and argument 2 the constant THEN value; other CASE
          // layouts are left alone.
          if (ops.get(1) instanceof LogicalCondition &&
                  ops.get(2) instanceof ColumnExpression) {
            LogicalCondition or = (LogicalCondition)ops.get(1);
            if (or.getLeft() instanceof ComparisonPredicate &&
                    or.getRight() instanceof ComparisonPredicate) {
              ComparisonPredicate inBp = (ComparisonPredicate)or.getLeft();
              ComparisonPredicate isBp = (ComparisonPredicate)or.getRight();
              // The IS side must compare against NULL, which is what makes the IS NOT negation
              // below correct.
              if (or.getOperator() == BoolOp.Or &&
                      inBp.getComparisonOperator() == ComparisonOperator.IN &&
                      isBp.getComparisonOperator() == ComparisonOperator.IS &&
                      isBp.getRightOperand().getValue().isNull()) {
                String returnValue = ops.get(2).getValue().asString("");
                // The rewrite applies only when the constant compared against equals the THEN
                // value, for example CASE ... THEN 'A' END <> 'A'; with '=' or a different value
                // the CASE is kept.
                if (bp.getComparisonOperator() == ComparisonOperator.NOT_EQUAL &&
                        returnValue.equals(value)) {
                  ComparisonPredicate newInBp = new ComparisonPredicate(
                          inBp.getLeftOperand(),
                          ComparisonOperator.NOT_IN,
                          inBp.getRightOperand());
                  ComparisonPredicate newIsBp = new ComparisonPredicate(
                          isBp.getLeftOperand(),
                          ComparisonOperator.IS_NOT,
                          isBp.getRightOperand());
                  return new LogicalCondition(newInBp, BoolOp.And, newIsBp);
                }
              }
            }
          }
        }
      }
    }
    return expr;
  }
}
