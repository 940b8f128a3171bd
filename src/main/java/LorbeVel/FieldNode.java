package LorbeVel;

/**
 * A field of the node tree that a {@link NodeVisitor3} walks depth-first.
 */
class FieldNode
{
}
