package LorbeVel;

import java.io.IOException;

/**
 * Reads the product's system settings (ProductSettings.properties).
 */
final class SystemConfig {
	private SystemConfig() {
	}

	/** The setting, or null when it is not set or the settings cannot be read. */
	static String getValue(String name) {
		try {
			return ProductSettings.getProperty(name);
		} catch (IOException e) {
			return null;
		}
	}
}
