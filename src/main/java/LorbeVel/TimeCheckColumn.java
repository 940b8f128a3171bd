package LorbeVel;

/**
 * A column that tells when a row last changed, as a {@link TimeCheckResolver} finds it among the
 * properties of an entity type. An entity's time-check columns are ordered by preference, the
 * preferred one first.
 */
public interface TimeCheckColumn extends Comparable<TimeCheckColumn> {
}
