package LorbeVel;

/**
 * Marks the entries a registry keeps in its own list; the first one's value hears of later adds.
 */
interface PrimaryEntry {
}
