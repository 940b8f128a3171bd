package LorbeVel;

/**
 * Folds ORs of equality and IN tests on one column into a single IN list, e.g. a=1 OR a=2 becomes
 * a IN (1,2).
 */
public class OrExpressionOptimizer extends SqlTreeTransformer {
    @Override
    protected Condition rewriteCondition(Condition expr) throws Exception {
        // Children are rewritten first, so nested ORs are already folded when this level is
        // checked.
        Condition rv = super.rewriteCondition(expr);
        if (rv instanceof LogicalCondition) {
            LogicalCondition lexpr = (LogicalCondition)rv;
            Expression2 left = lexpr.getLeft();
            Expression2 right = lexpr.getRight();
            if (lexpr.getOperator() == BoolOp.Or) {
                Condition newExpr = rewriteOr(lexpr, left, right);
                if (newExpr != null) {
                    return newExpr;
                }
                // Tried again with the sides swapped, so both the form "a=1 OR a IN (...)" and its
                // mirror are caught.
                newExpr = this.rewriteOr(lexpr, right, left);
                if (newExpr != null) {
                    return newExpr;
                }
            }
        }
        return rv;
    }

    private Condition rewriteOr(LogicalCondition lexpr, Expression2 left, Expression2 right) throws ODataException {
        if (OrExpressionOptimizer.isSimpleComparison(left, ComparisonOperator.EQUAL) && OrExpressionOptimizer.isSimpleComparison(right, ComparisonOperator.EQUAL) && OrExpressionOptimizer.sameColumn((ComparisonPredicate)left, (ComparisonPredicate)right)) {
            return OrExpressionOptimizer.combineEquals((ComparisonPredicate)left, (ComparisonPredicate)right);
        }
        if (OrExpressionOptimizer.isSimpleComparison(left, ComparisonOperator.EQUAL) && OrExpressionOptimizer.isSimpleComparison(right, ComparisonOperator.IN) && OrExpressionOptimizer.sameColumn((ComparisonPredicate)left, (ComparisonPredicate)right)) {
            return OrExpressionOptimizer.appendInValue((ComparisonPredicate)left, (ComparisonPredicate)right);
        }
        if (OrExpressionOptimizer.isSimpleComparison(left, ComparisonOperator.IN) && OrExpressionOptimizer.isSimpleComparison(right, ComparisonOperator.IN) && OrExpressionOptimizer.sameColumn((ComparisonPredicate)left, (ComparisonPredicate)right)) {
            return OrExpressionOptimizer.mergeInLists((ComparisonPredicate)left, (ComparisonPredicate)right);
        }
        // Reaches into a nested OR to find a term on the same column, e.g. a=1 OR (b=2 OR a=3).
        if ((OrExpressionOptimizer.isSimpleComparison(left, ComparisonOperator.EQUAL) || OrExpressionOptimizer.isSimpleComparison(left, ComparisonOperator.IN)) && right instanceof LogicalCondition && ((LogicalCondition) right).getOperator() == BoolOp.Or) {
            return this.mergeOrBranch(lexpr, (LogicalCondition) right, (ComparisonPredicate)left);
        }
        return null;
    }

    private Condition mergeOrBranch(LogicalCondition lexpr, final LogicalCondition right, final ComparisonPredicate leftPred) throws ODataException {
        ComparisonPredicate mergeablePred = this.findMergeableTerm(leftPred, right);
        if (mergeablePred != null) {
            Condition mergedExpr = null;
            if (mergeablePred.getOperator() == ComparisonOperator.EQUAL) {
                if (leftPred.getOperator() == ComparisonOperator.EQUAL) {
                    mergedExpr = OrExpressionOptimizer.combineEquals(leftPred, mergeablePred);
                } else if (leftPred.getOperator() == ComparisonOperator.IN) {
                    mergedExpr = OrExpressionOptimizer.appendInValue(mergeablePred, leftPred);
                }
            } else if (mergeablePred.getOperator() == ComparisonOperator.IN) {
                if (leftPred.getOperator() == ComparisonOperator.EQUAL) {
                    mergedExpr = OrExpressionOptimizer.appendInValue(leftPred, mergeablePred);
                } else if (leftPred.getOperator() == ComparisonOperator.IN) {
                    mergedExpr = OrExpressionOptimizer.mergeInLists(leftPred, mergeablePred);
                }
            }
            if (mergedExpr != null) {
                // The merged term is removed from the right branch and the merged IN is placed
                // beside it.
                Expression2 modifiedRight = this.substituteCondition(right, mergeablePred);
                return new LogicalCondition(modifiedRight, lexpr.getOperator(), mergedExpr);
            }
        }
        return null;
    }

    private Expression2 substituteCondition(LogicalCondition orig, ComparisonPredicate pred) throws ODataException {
        // Wrap the condition in a placeholder query so the transformer can drop the merged predicate.
        ExprParser parser = new ExprParser("SELECT * FROM T");
        ((SelectNode) parser.getSelect()).setCondition(orig);
        try {
            new FilterSubstitutor(pred).processStatement(parser);
        }
        catch (Exception e) {
            throw ErrorFactory2.wrap((Throwable)e);
        }
        return ((SelectNode) parser.getSelect()).getCondition();
    }

    private ComparisonPredicate findMergeableTerm(final ComparisonPredicate left, final LogicalCondition rightAnd) {
        // Searches only through nested ORs and returns the first match, left before right.
        if ((OrExpressionOptimizer.isSimpleComparison(rightAnd.getLeft(), ComparisonOperator.EQUAL) || OrExpressionOptimizer.isSimpleComparison(rightAnd.getLeft(), ComparisonOperator.IN)) && OrExpressionOptimizer.sameColumn(left, (ComparisonPredicate)rightAnd.getLeft())) {
            return (ComparisonPredicate)rightAnd.getLeft();
        }
        if ((OrExpressionOptimizer.isSimpleComparison(rightAnd.getRight(), ComparisonOperator.EQUAL) || OrExpressionOptimizer.isSimpleComparison(rightAnd.getRight(), ComparisonOperator.IN)) && OrExpressionOptimizer.sameColumn(left, (ComparisonPredicate)rightAnd.getRight())) {
            return (ComparisonPredicate)rightAnd.getRight();
        }
        ComparisonPredicate rpred = null;
        if (rightAnd.getLeft() instanceof LogicalCondition && ((LogicalCondition) rightAnd.getLeft()).getOperator() == BoolOp.Or) {
            rpred = this.findMergeableTerm(left, (LogicalCondition) rightAnd.getLeft());
        }
        if (rpred == null && rightAnd.getRight() instanceof LogicalCondition && ((LogicalCondition) rightAnd.getRight()).getOperator() == BoolOp.Or) {
            rpred = this.findMergeableTerm(left, (LogicalCondition) rightAnd.getRight());
        }
        return rpred;
    }

    private static boolean sameColumn(ComparisonPredicate l, ComparisonPredicate r) {
        // Both operands are cast to ColumnRef, so callers must have passed isSimpleComparison
        // first.
        return StringUtils.textEquals(((ColumnRef) l.getLeftOperand()).getName(), ((ColumnRef) r.getLeftOperand()).getName());
    }

    private static boolean isSimpleComparison(Expression2 expr, ComparisonOperator op) {
        // The right side must be a single value or a value list, and the left side must be a plain
        // column.
        return expr instanceof ComparisonPredicate && ((ComparisonPredicate) expr).getOperator() == op && ((ComparisonPredicate) expr).getLeftOperand() instanceof ColumnRef && (((ComparisonPredicate) expr).getRightOperand() instanceof ColumnExpression || ((ComparisonPredicate) expr).getRightOperand() instanceof CompositeTask);
    }

    private static Condition combineEquals(ComparisonPredicate left, ComparisonPredicate right) {
        ColumnExpression leftVal = (ColumnExpression)left.getRightOperand();
        ColumnExpression rightVal = (ColumnExpression)right.getRightOperand();
        return new ComparisonPredicate(left.getLeftOperand(), ComparisonOperator.IN, new CompositeTask(new Expression2[]{leftVal, rightVal}));
    }

    private static Condition appendInValue(ComparisonPredicate left, ComparisonPredicate right) {
        Expression2[] rightList = ((CompositeTask) right.getRightOperand()).getSteps();
        Expression2[] newInList = new Expression2[rightList.length + 1];
        for (int i = 0; i < rightList.length; ++i) {
            newInList[i] = rightList[i];
        }
        // The equality value goes at the end, so a=5 OR a IN (1,2) gives a IN (1,2,5).
        newInList[newInList.length - 1] = left.getRightOperand();
        return new ComparisonPredicate(right.getLeftOperand(), ComparisonOperator.IN, new CompositeTask(newInList));
    }

    private static Condition mergeInLists(ComparisonPredicate left, ComparisonPredicate right) {
        Expression2[] leftList = ((CompositeTask) left.getRightOperand()).getSteps();
        Expression2[] rightList = ((CompositeTask) right.getRightOperand()).getSteps();
        Expression2[] newInList = new Expression2[leftList.length + rightList.length];
        for (int i = 0; i < leftList.length + rightList.length; ++i) {
            if (i < leftList.length) {
                newInList[i] = leftList[i];
                continue;
            }
            newInList[i] = rightList[i - leftList.length];
        }
        return new ComparisonPredicate(left.getLeftOperand(), ComparisonOperator.IN, new CompositeTask(newInList));
    }

    class FilterSubstitutor extends SqlTreeTransformer {
        private final ComparisonPredicate target;

        public FilterSubstitutor(ComparisonPredicate pred) {
            this.target = pred;
        }

        @Override
        protected Condition rewriteCondition(Condition condition) throws Exception {
            if (condition instanceof LogicalCondition) {
                LogicalCondition cond = (LogicalCondition)condition;
                Expression2 left = cond.getLeft();
                Expression2 right = cond.getRight();
                // Matches by identity, so only the exact node taken from the tree is dropped.
                if (left instanceof ComparisonPredicate && left == this.target) {
                    return (Condition) right;
                }
                if (right instanceof ComparisonPredicate && right == this.target) {
                    return (Condition) left;
                }
            }
            return super.rewriteCondition(condition);
        }
    }
}
