package LorbeVel;

/**
 * A mutable holder for one clause position.
 */
final class ExpressionHolder
{
    public ClauseType content;
}
