package LorbeVel;

/**
 * Has no members; types implement it only so they can be recognized by type.
 */
public interface Marker2 {
    // marker
}
