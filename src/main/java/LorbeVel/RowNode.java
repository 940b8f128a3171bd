package LorbeVel;

/**
 * A row of the node tree that a {@link NodeVisitor3} walks depth-first.
 */
class RowNode
{
}
