package LorbeVel;

/**
 * Builds writable property sets (records); another name for ConfigFactory.
 */
class RecordFactory extends ConfigFactory {
}
