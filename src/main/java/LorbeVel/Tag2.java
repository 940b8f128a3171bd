package LorbeVel;

/**
 * Marker interface with no members.
 */
interface Tag2 {
}
