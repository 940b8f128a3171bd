package LorbeVel;

/**
 * Evaluates a comparison of two values under an operator.
 */
interface ConditionEvaluator
{
    Object evaluate(Object left, Object right, ComparisonOperator operator) throws Exception;
}
