package LorbeVel;

/**
 * A tree node with numbered children, also usable as a row.
 */
interface ChildNode extends Row {

   int count();

   boolean isLeaf();

   ChildNode child(int childIndex);
}
