package LorbeVel;

/**
 * Adds nothing to ConfigBase and serves as a separate marker type.
 */
public interface ConfigListener extends ConfigBase {
}
