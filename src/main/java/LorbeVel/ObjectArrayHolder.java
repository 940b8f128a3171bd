package LorbeVel;

/**
 * An entry of a {@link TableDescriptor} in the node tree that a {@link NodeVisitor3} walks
 * depth-first.
 */
class ObjectArrayHolder
{
}
