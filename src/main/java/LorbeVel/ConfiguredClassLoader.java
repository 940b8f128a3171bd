package LorbeVel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads classes from a class path: jar files and directories separated by the platform's path
 * separator, asking the parent loader first.
 */
class ConfiguredClassLoader extends URLClassLoader {

	ConfiguredClassLoader(String path, ClassLoader parent) throws IOException {
		super(toUrls(path), parent);
	}

	private static URL[] toUrls(String path) throws IOException {
		String[] entries = path.split(java.util.regex.Pattern.quote(File.pathSeparator));
		URL[] urls = new URL[entries.length];
		for (int i = 0; i < entries.length; i++) {
			File file = new File(entries[i].trim());
			if (!file.exists())
				throw new FileNotFoundException("The class path entry '" + file.getPath() + "' does not exist.");
			urls[i] = file.toURI().toURL();
		}
		return urls;
	}
}
