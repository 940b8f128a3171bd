package LorbeVel;

/**
 * Supplies the current time as a long value.
 */
interface TimeProvider {
    long getTime();
}
