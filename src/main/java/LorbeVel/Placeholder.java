package LorbeVel;

/**
 * Adds nothing to BaseEntry.
 */
class Placeholder extends BaseEntry {
}
