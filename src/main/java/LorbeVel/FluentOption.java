package LorbeVel;

/**
 * Marker interface of the options whose setters can be chained, with no members.
 */
interface FluentOption {
}
