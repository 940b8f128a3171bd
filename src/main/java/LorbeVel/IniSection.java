package LorbeVel;

import java.util.ArrayList;
import java.util.Vector;

/**
 * One section of an INI file: its name (null for the lines before the first header) and its
 * "name = value" (or "name: value") lines in order. Names are matched without case; values have
 * their quotes removed and escapes undone (IniConfig.unescape). Blank lines and lines starting
 * with "#" or ";" are skipped.
 */
class IniSection {

	private final String name;
	private final ArrayList<String[]> entries = new ArrayList<String[]>();

	IniSection(String name) {
		this.name = name;
	}

	String getName() {
		return name;
	}

	void addLine(String line) {
		if (line == null) {
			return;
		}
		line = line.trim();
		if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
			return;
		}
		int separator = -1;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '\\') {
				i++;
			} else if (c == '=' || c == ':') {
				separator = i;
				break;
			}
		}
		String key = separator < 0 ? line : line.substring(0, separator).trim();
		String value = separator < 0 ? "" : IniConfig.unescape(line.substring(separator + 1).trim());
		entries.add(new String[] { key, value });
	}

	/** With a null name, the names of the section's properties (each once); else the values of that property. */
	Vector<String> getValues(String propertyName) {
		Vector<String> result = new Vector<String>();
		for (String[] entry : entries) {
			if (propertyName == null) {
				boolean seen = false;
				for (String known : result) {
					seen |= known.equalsIgnoreCase(entry[0]);
				}
				if (!seen) {
					result.add(entry[0]);
				}
			} else if (entry[0].equalsIgnoreCase(propertyName)) {
				result.add(entry[1]);
			}
		}
		return result;
	}

	/** The value of the property (the last one when it is given more than once), or null. */
	String getValue(String propertyName) {
		String value = null;
		for (String[] entry : entries) {
			if (entry[0].equalsIgnoreCase(propertyName)) {
				value = entry[1];
			}
		}
		return value;
	}
}
