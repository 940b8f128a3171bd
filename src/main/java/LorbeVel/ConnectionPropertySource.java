package LorbeVel;

/**
 * Supplies the table of connection property descriptions of a driver: one flat array with a
 * fixed number of entries (name, display name, type, default, description, category...) per
 * property.
 */
public interface ConnectionPropertySource {
	String[] getPropertyMetadata();
}
