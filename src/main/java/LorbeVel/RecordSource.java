package LorbeVel;

/**
 * Marker type with no members of its own.
 */
public interface RecordSource extends ResponseListener {

}
