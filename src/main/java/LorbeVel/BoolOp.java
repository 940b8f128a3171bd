package LorbeVel;

/**
 * Enumeration of logical operators for combining conditions.
 */
public enum BoolOp {
    /**
     * No operator known.
     */
    Unknown,

    /**
     * Logical AND operator.
     */
    And,
    
    /**
     * Logical OR operator.
     */
    Or
}
