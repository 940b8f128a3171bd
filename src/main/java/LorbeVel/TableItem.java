package LorbeVel;

/**
 * An item of a {@link TableDescriptor} in the node tree that a {@link NodeVisitor3} walks
 * depth-first.
 */
class TableItem
{
}
