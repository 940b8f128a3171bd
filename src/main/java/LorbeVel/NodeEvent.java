package LorbeVel;

/**
 * Something that happened to a node of the evaluation tree, which the node is told of through
 * onEvent.
 */
interface NodeEvent
{
}
