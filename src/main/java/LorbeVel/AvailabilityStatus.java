package LorbeVel;

/**
 * The availability status of an object, as an AvailabilityInfo holds and compares it.
 */
public interface AvailabilityStatus {
}
