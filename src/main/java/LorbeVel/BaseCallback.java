package LorbeVel;

/**
 * Common supertype of the callback interfaces that readers and writers report to.
 */
public interface BaseCallback {
}
