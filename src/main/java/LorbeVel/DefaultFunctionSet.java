package LorbeVel;

/**
 * Adds nothing to HeaderEntry.
 */
public class DefaultFunctionSet extends HeaderEntry {
}
