package LorbeVel;

/**
 * Follows the progress of a running result iterator.
 */
interface Tracker {
}
