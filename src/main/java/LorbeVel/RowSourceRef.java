package LorbeVel;

/**
 * Marker type with no members of its own beyond RowSourceBase.
 */
public interface RowSourceRef extends RowSourceBase {
}
