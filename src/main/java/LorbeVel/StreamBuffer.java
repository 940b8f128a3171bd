package LorbeVel;

/**
 * The buffer of a stream state; it holds nothing of its own.
 */
class StreamBuffer {
}
