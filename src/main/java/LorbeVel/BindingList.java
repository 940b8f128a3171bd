package LorbeVel;

import java.util.ArrayList;

/**
 * Maps paths to types, with names compared case-insensitively. Both methods lock this instance, so
 * a lookup followed by an update is atomic.
 */
final class BindingList {
	public final ArrayList<NameTypePair> entries = new ArrayList<NameTypePair>();

	public synchronized NameTypePair findEntry(String path) {
		for (NameTypePair entry : entries)
			if (StringUtils.equalsIgnoreCase(path, entry.name))
				return entry;
		return null;
	}

	public synchronized void putEntry(String path, ColumnType desc) {
		NameTypePair entry = findEntry(path);
		// An existing entry with the same name, ignoring case, gets a new type. No duplicate is
		// added, and the original spelling is kept.
		if (entry != null)
			entry.type = desc;
		else {
			entry = new NameTypePair();
			entry.name = path;
			entry.type = desc;
			entries.add(entry);
		}
	}
}
