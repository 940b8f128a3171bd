package LorbeVel;

/**
 * Marker type adding nothing to ConfigBase.
 */
public interface ExtendedSource extends ConfigBase {

}
