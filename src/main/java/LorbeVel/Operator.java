package LorbeVel;

/**
 * Operator of an arithmetic, string or comparison expression.
 */
public enum Operator
{
    PLUS,
    MINUS,
    MULTIPLY,
    DIVIDE,
    MODULUS,
    CONCAT,
    BitwiseAND,
    EQUAL,
    IN,
    IS_NOT
}
