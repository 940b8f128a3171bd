package LorbeVel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads a zip archive file on java.util.zip, with the names the archive handlers use: setPath names
 * the file, close() opens it and lists its entries (getFileCount/getEntryName, with the platform
 * separator; folders end with it), addEntry(folder) sets the folder to extract to,
 * setDestination(name) extracts that entry (a folder: everything in it) and extractAll() closes
 * the file.
 */
class ZipFileReader {
	private String path = "";
	private String folder = "";
	private ZipFile zip;
	private final Vector<ZipEntry> entries = new Vector<ZipEntry>();

	public void setPath(String path) {
		this.path = path == null ? "" : path;
	}

	public void close() {
		extractAll();
		try {
			zip = new ZipFile(path);
		} catch (IOException e) {
			throw new SshException(e, 130, "Cannot open the zip archive '" + path + "': " + SshException.describe(e));
		}
		Enumeration<? extends ZipEntry> all = zip.entries();
		while (all.hasMoreElements())
			entries.add(all.nextElement());
	}

	public int getFileCount() {
		return entries.size();
	}

	public String getEntryName(int index) {
		return localName(entries.get(index).getName());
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
			for (ZipEntry entry : entries) {
				String local = localName(entry.getName());
				if (!local.equals(wanted) && !local.startsWith(prefix))
					continue;
				File target = prepareTarget(base, local, entry.getName(), entry.isDirectory());
				if (entry.isDirectory())
					continue;
				writeFile(zip.getInputStream(entry), target);
				if (entry.getTime() > 0)
					target.setLastModified(entry.getTime());
			}
		} catch (IOException e) {
			throw new SshException(e, 131, "Cannot extract '" + name + "' from the zip archive: " + SshException.describe(e));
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


	/**
	 * The file that an entry named local extracts to below base, with its folders created (for a
	 * folder entry, the folder itself). An entry whose path leaves base ("../") is refused.
	 */
	static File prepareTarget(File base, String local, String storedName, boolean directory) throws IOException, SshException {
		File target = new File(base, local);
		if (!target.getCanonicalPath().startsWith(base.getPath() + File.separator))
			throw new SshException(136, "File has relative path outside the root folder: " + storedName);
		File folder = directory ? target : target.getParentFile();
		if (folder != null && !folder.isDirectory() && !folder.mkdirs())
			throw new SshException(113, "Failed to create necessary directories.");
		return target;
	}

	/** Copies in to target, then closes both. */
	static void writeFile(InputStream in, File target) throws IOException {
		try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
			StreamUtils.copyStream(input, out, null, -1);
		}
	}
	private static String localName(String name) {
		return File.separatorChar == '/' ? name : name.replace('/', File.separatorChar);
	}
}
