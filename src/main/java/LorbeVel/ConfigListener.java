package LorbeVel;

/**
 * Takes the writer events (DataWriter) of the component it listens to.
 */
public interface ConfigListener extends ConfigBase, DataWriter {
}
