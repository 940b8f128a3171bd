package LorbeVel;

/**
 * Marker type that adds nothing to FlagsCallback.
 */
public interface OptionSource extends FlagsCallback {

}
