package LorbeVel;

/**
 * Base of the adapters; it holds nothing of its own.
 */
abstract class AbstractAdapter {
}
