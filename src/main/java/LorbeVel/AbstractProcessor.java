package LorbeVel;

/**
 * Base of the processors; it holds nothing of its own.
 */
public abstract class AbstractProcessor {
}
