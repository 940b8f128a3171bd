package LorbeVel;

/**
 * The transfer counters of a file transfer; it holds nothing of its own.
 */
class IntQueue {
}
