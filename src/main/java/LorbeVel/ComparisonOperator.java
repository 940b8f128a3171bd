package LorbeVel;

/**
 * Operator of a comparison predicate in a SQL condition.
 */
public enum ComparisonOperator
{
    EQUAL,
    NOT_EQUAL,
    BIGGER,
    BIGGER_EQUAL,
    SMALLER,
    SMALLER_EQUAL,
    IN,
    NOT_IN,
    IS,
    IS_NOT,
    LIKE,
    CONTAINS,
    DISTINCT_FROM,
    NOT_DISTINCT_FROM,
    TRUE,
    FALSE,
    CUSTOM
}
