package LorbeVel;

/**
 * A node of the EDI document tree, as NodeFactory builds them: the root (BufferList) and its
 * segment, group, transaction and item nodes.
 */
interface EdiNode {
}
