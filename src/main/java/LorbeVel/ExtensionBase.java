package LorbeVel;

/**
 * Marker interface of the settings extensions, with no members.
 */
public interface ExtensionBase {
}
