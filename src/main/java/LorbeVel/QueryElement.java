package LorbeVel;

/**
 * An element of the query tree that can be computed for a row of data.
 */
interface QueryElement
{
    /**
     * The value of this element for the given row.
     */
    Row buildExpression(Target target) throws Exception;

    /**
     * The value of this element for the row, as a key (for partitioning or ordering); the same as
     * buildExpression.
     */
    default Row evaluateOn(Target target) throws Exception
    {
        return buildExpression(target);
    }
}
