package LorbeVel;

/**
 * A plan node whose select list may be split into several requests to the source, each for a part
 * of the columns, whose rows are then put side by side (see QueryPushdown.translate).
 */
interface SplittableNode {
}
