package LorbeVel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Product settings, read once from the ProductSettings.properties resource beside this class.
 */
public class ProductSettings {
	private static Properties settings;

	/**
	 * Returns the setting, or null when it is not set.
	 */
	public static synchronized String getProperty(String name) throws IOException {
		if (settings == null) {
			Properties loaded = new Properties();
			try (InputStream in = ProductSettings.class.getResourceAsStream("ProductSettings.properties")) {
				if (in != null) {
					loaded.load(in);
				}
			}
			settings = loaded;
		}
		return settings.getProperty(name);
	}
}
