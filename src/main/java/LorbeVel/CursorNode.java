package LorbeVel;

/**
 * A cursor of the node tree that a {@link NodeVisitor3} walks depth-first.
 */
class CursorNode
{
}
