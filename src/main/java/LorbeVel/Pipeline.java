package LorbeVel;

/**
 * The scope a parse runs in; it holds nothing of its own.
 */
class Pipeline {
}
