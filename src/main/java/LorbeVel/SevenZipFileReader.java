package LorbeVel;

import java.io.File;
import java.io.IOException;
import java.util.Vector;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

/**
 * Reads a 7z archive file on Apache Commons Compress, with the names the archive handlers use (as
 * ZipFileReader does): setPath names the file, close() opens it and lists its entries
 * (getFileCount/getEntryName, with the platform separator; folders end with it), addEntry(folder)
 * sets the folder to extract to, setDestination(name) extracts that entry (a folder: everything in
 * it) and extractAll() closes the file.
 */
class SevenZipFileReader {
	private String path = "";
	private String folder = "";
	private SevenZFile zip;
	private final Vector<SevenZArchiveEntry> entries = new Vector<SevenZArchiveEntry>();

	public void setPath(String path) {
		this.path = path == null ? "" : path;
	}

	public void close() {
		extractAll();
		try {
			zip = new SevenZFile(new File(path));
		} catch (IOException e) {
			throw new SshException(e, 130, "Cannot open the 7z archive '" + path + "': " + SshException.describe(e));
		}
		for (SevenZArchiveEntry entry : zip.getEntries())
			entries.add(entry);
	}

	public int getFileCount() {
		return entries.size();
	}

	public String getEntryName(int index) {
		return nameOf(entries.get(index));
	}

	public void addEntry(String folder) {
		this.folder = folder == null ? "" : folder;
	}

	public void setDestination(String name) {
		if (zip == null)
			close();
		String wanted = localName(name);
		String prefix = wanted.endsWith(File.separator) ? wanted : wanted + File.separator;
		try {
			File base = new File(folder).getCanonicalFile();
			for (SevenZArchiveEntry entry : entries) {
				String local = nameOf(entry);
				if (!local.equals(wanted) && !local.startsWith(prefix))
					continue;
				File target = ZipFileReader.prepareTarget(base, local, entry.getName(), entry.isDirectory());
				if (entry.isDirectory())
					continue;
				ZipFileReader.writeFile(zip.getInputStream(entry), target);
				if (entry.getHasLastModifiedDate())
					target.setLastModified(entry.getLastModifiedDate().getTime());
			}
		} catch (IOException e) {
			throw new SshException(e, 131, "Cannot extract '" + name + "' from the 7z archive: " + SshException.describe(e));
		}
	}

	public void extractAll() {
		entries.clear();
		if (zip != null) {
			try {
				zip.close();
			} catch (IOException e) {
			}
			zip = null;
		}
	}

	/** The entry's name with the platform separator; a folder's ends with it. */
	private static String nameOf(SevenZArchiveEntry entry) {
		String name = localName(entry.getName());
		return entry.isDirectory() && !name.endsWith(File.separator) ? name + File.separator : name;
	}

	private static String localName(String name) {
		return File.separatorChar == '/' ? name : name.replace('/', File.separatorChar);
	}
}
