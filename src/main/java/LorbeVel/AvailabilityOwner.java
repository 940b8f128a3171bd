package LorbeVel;

/**
 * An object whose availability an AvailabilityInfo describes.
 */
public interface AvailabilityOwner {
}
