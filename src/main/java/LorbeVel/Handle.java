package LorbeVel;

/**
 * A handle kept in a Holder; it holds nothing of its own.
 */
class Handle {
}
