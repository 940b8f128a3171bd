package LorbeVel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The directory service of a script call on the local file system: files are opened as FileOpener
 * opens them, a search lists the files of a folder whose names match a pattern, and names resolve
 * to paths under a base folder. The files are reached with the rights of the running process, so
 * there are no passwords to check.
 */
class DirectoryLookupImpl extends FileOpener implements DirectoryLookup {

	DirectoryLookupImpl(CallContext2 context) {
		super(context);
	}

	/** The files of the folder base whose names match filter ("*" and "?"; empty for all); attributes are not read. */
	public DirectoryEntry[] search(String base, String filter, String attributes) throws IOException {
		File folder = new File(base);
		if (!folder.isDirectory())
			throw new IOException("The folder " + base + " does not exist.");
		List<DirectoryEntry> entries = new ArrayList<DirectoryEntry>();
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (StringUtils.isNullOrEmpty(filter) || ItemUtils.matchesPattern(file.getName(), filter)) {
					DirectoryEntry entry = new DirectoryEntry();
					entry.name = file.getPath();
					entries.add(entry);
				}
			}
		}
		return entries.toArray(new DirectoryEntry[0]);
	}

	public boolean authenticate(String user, String password) throws IOException {
		throw new IOException("The local file system takes no user name and password.");
	}

	/** The path of name under the folder base; an absolute name stays as it is. */
	public String resolveName(String name, String base) {
		File file = new File(name);
		if (file.isAbsolute() || StringUtils.isNullOrEmpty(base))
			return file.getPath();
		return new File(base, name).getPath();
	}

	/** The last part of the path. */
	public String getDisplayName(String name) {
		return new File(name).getName();
	}
}
