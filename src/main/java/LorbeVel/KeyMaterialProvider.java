package LorbeVel;

import java.util.Hashtable;
import java.util.List;

/**
 * Provider of key material.
 */
public interface KeyMaterialProvider {

    /**
     * Gets the entries of the provider.
     * @return Table of entries.
     * @throws Exception On error.
     */
	Hashtable<String, String> getEntries() throws Exception;

    /**
     * Gets the names of the provider.
     * @return List of names.
     * @throws Exception On error.
     */
	List<String> getNames() throws Exception;

    /**
     * @return The type of the key material provider.
     */
	String getType();

    /**
     * Get the key material.
     * @param provider The name.
     * @param password The flag.
     * @return The key material.
     * @throws Exception On error.
     */
	String getValue(String provider, boolean password) throws Exception;

    /**
     * Check if the key material is valid.
     * @param id The key material.
     * @return True if it is valid or false otherwise.
     */
	boolean isValid(String id);

	/**
	 * Set a property of the key material provider.
	 * @param name The name.
	 * @param value The value.
	 * @return The value.
	 */
	String setProperty(String name, String value);

	/**
	 * Closes the provider.
	 */
	void close();
}
