package LorbeVel;

/**
 * The pool a bounded byte buffer belongs to; it holds nothing of its own.
 */
class BufferPool {
}
