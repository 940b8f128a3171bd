package LorbeVel;

/**
 * A logical condition is use to combine two conditions with a boolean
 * operator (and, or).
 *
 */
public final class LogicalCondition extends Condition {

    /*
     * Left-hand side of the condition.  Can be NULL! 
     */
    private final Expression2 left;
    /*
     * Right-hand side of the condition. Can be NULL!
     * 
     */
    private final Expression2 right;
    private final BoolOp operator;

    /**
     * @param left hand side of the expression (condition to AND/OR)
     * @param operator to apply in the <b>left</b> and <b>right</b> expressions
     * @param right hand side of the expression (condition to AND/OR)
     */
    public LogicalCondition(Expression2 left, BoolOp operator, Expression2 right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    @Override
    public boolean isSatisfied() {
        // Evaluated in non-strict mode.
        return this.canHandle(false);
    }

    @Override
    public boolean canHandle(boolean strictMode) {
        // A missing operand can never be handled, whatever the operator.
        if (left == null || right == null)
            return false;

        // If both left & right are cached and can be processed... return true.
        if ((ExpressionUtils.canEvaluate(right, strictMode) && ExpressionUtils
                .canEvaluate(left, strictMode))) {
            return true;
        } else if (ExpressionUtils.canEvaluate(right, strictMode)) {
            // If left is a NULL (case only applied when true FALSE or True)...
            if (BoolOp.And == getOperator()) {
                return isFalseIn(right, strictMode);
            } else if (BoolOp.Or == getOperator()) {
                return isTrueIn(right, strictMode);
            }
        } else if (ExpressionUtils.canEvaluate(left, strictMode)) {
            // If right is a NULL (case only applied when true FALSE or True)...
            if (BoolOp.And == getOperator()) {
                return isFalseIn(left, strictMode);
            } else if (BoolOp.Or == getOperator()) {
                return isTrueIn(left, strictMode);
            }
        }

        // Reached when neither side evaluates, or one side evaluates without short-circuiting. It
        // is also reached when the operator is neither And nor Or and only one side evaluates.
        return false;
    }

    @Override
    public Value buildResult() {
        return this.openSession(false);
    }

    @Override
    public Value openSession(boolean strictMode) {
        // From here on at least one side evaluates, so the checks below can rely on canHandle's
        // cases.
        if (!canHandle(strictMode)) {
            // Beware: Lets not trigger a recursive call for evaluation of
            // result since
            // canHandle(..) might have covered it already, its better
            // that we know offline !!!.
            return Value.nullValue();
        }


        // False dominates And, so it is checked before the null result.
        if (operator == BoolOp.And) {
            // Lets return False if either is False.
            if ((ExpressionUtils.canEvaluate(left, strictMode) && isFalseIn(
                    left, strictMode))
                    || (ExpressionUtils.canEvaluate(right, strictMode) && isFalseIn(
                    right, strictMode))) {
                return Value.falseValue();
            }

            // Beware: At least there is one is NULL for this to be true (see
            // canHandle(..) logic above).
            if ((ExpressionUtils.canEvaluate(left, strictMode) && isEvaluable(left)) ||
                    (ExpressionUtils.canEvaluate(right, strictMode) && isEvaluable(right))) {
                return Value.nullValue();
            }

        } else if (operator == BoolOp.Or) {
            // Lets return True if either is True.
            if ((ExpressionUtils.canEvaluate(left, strictMode) && isTrueIn(
                    left, strictMode))
                    || (ExpressionUtils.canEvaluate(right, strictMode) && isTrueIn(
                    right, strictMode))) {
                return Value.trueValue();
            }
            // Beware: At least there is one is NULL for this to be true (see
            // canHandle(..) logic above).
            if ((ExpressionUtils.canEvaluate(left, strictMode) && isEvaluable(left)) ||
                    (ExpressionUtils.canEvaluate(right, strictMode) && isEvaluable(right))) {
                return Value.nullValue();
            }
        } else {
            // Unknown operators evaluate to false. canHandle still accepts them when both sides
            // evaluate.
            return Value.falseValue();
        }

        // Both sides evaluated without a deciding or null value. And gives true, Or gives false.
        return (BoolOp.And == getOperator()) ? Value.trueValue() : Value.falseValue();
    }

    /**
     * Gets the left-hand-side of the condition:
     * <pre>
     *      [left] operator [right]
     *      Example: 'x' = 35 AND 3 != 4
     *      
     *      'x' = 35 => left
     *      AND      => operator
     *      3 != 4   => Right
     * </pre>
     * @return left-hand side.
     */
    public Expression2 getLeft() {
        return left;
    }

    /**
     * Gets the right-hand-side of the condition
     * <pre>
     *      [left] operator [right]
     *      Example: 'x' = 35 AND 3 != 4
     *      
     *      'x' = 35 => left
     *      AND      => operator
     *      3 != 4   => Right
     * </pre>
     * @return right-hand side.
     */
    public Expression2 getRight() {
        return right;
    }

    /**
     * @return gets the boolean operator to apply to the 
     * <b>left</b> and <b>right</b> expressions.
     */
    public BoolOp getOperator() {
        return operator;
    }

    @Override
    public void process(NodeVisitor2 visitor) throws Exception {
        // Null operands are skipped by the instanceof test. Non-condition operands are not
        // visited.
        Expression2 bothSides[] = {this.getLeft(), this.getRight()};

        for (Expression2 operand : bothSides) {
            if (operand instanceof Condition)
                ((Condition) operand).process(visitor);
        }
    }

    @Override
    public Object clone() {
        // Operands are cloned and null operands stay null. The operator is shared, not copied.
        Expression2 leftNode = (left != null) ? (Expression2) left.clone() : null;
        Expression2 rightNode = (right != null) ? (Expression2) right.clone() : null;
        return new LogicalCondition(leftNode, this.getOperator(), rightNode);
    }


    private static boolean isFalseIn(Expression2 exp, boolean strictMode) {
    	boolean state = false;
        try {
            Value val = ExpressionUtils.evaluate(exp, strictMode);
            if ((val != null) && (ValueType.BOOLEAN == val.getValueType())) {
                // The default true means a boolean without a value does not count as false.
                // Non-boolean values and exceptions also give false.
                state = (false == val.getBoolean(true));    // By default set TRUE so 'not' return False.
            }
        } catch (Exception e) {
            // DO NOTHING
        }

        return state;
    }

    private static boolean isTrueIn(Expression2 exp, boolean strictMode) {
    	boolean state = false;
        try {
            Value val = ExpressionUtils.evaluate(exp, strictMode);
            if ((val != null) && (ValueType.BOOLEAN == val.getValueType())) {
                // The default false means only an actual true counts.
                state = (true == val.getBoolean(false));
            }
        } catch (Exception e) {
            // DO NOTHING
        }

        return state;
    }

    private static boolean isEvaluable(Expression2 exp) {
        try {
            // By convention: non-evaluable leaf nodes are always represented as
            // NULL value nodes.
            Value val = exp.buildResult();
            // True only when the operand's own result is a null value. Exceptions give false.
            return (val != null && val.isNull());

        } catch (Exception e) {
            // DO NOTHING
        }

        return false;
    }
}
