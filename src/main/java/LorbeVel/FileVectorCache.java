package LorbeVel;

import java.io.File;
import java.util.Vector;

/**
 * cache entities per files
 */
class FileVectorCache {
	private Vector<PagedResult> entries = new Vector<PagedResult>();

	public void store(String fileName, Vector<Certificate2> vector) {
		synchronized (entries) {
			// A missing file records 0, which getCached treats as always valid.
			long modified = new File(fileName).exists() ? new File(fileName).lastModified() : 0;
			PagedResult e = findEntry(fileName);
			if (e == null) {
				e = new PagedResult();
				entries.add(e);
			}
			e.nextLink = fileName;
			e.offset = modified;
			e.entries = vector;
		}
	}

	public Vector<Certificate2> getCached(String fileName) {
		synchronized (entries) {
			PagedResult e = findEntry(fileName);
			if (e == null)
				return null;
			// A file changed since it was stored makes the entry stale and returns null.
			if (!(e.offset == 0) && e.offset != new File(fileName).lastModified())
				return null;
			return e.entries;
		}
	}

	private PagedResult findEntry(String fileName) {
		for (int t = 0; t < entries.size(); t++)
			if (ByteUtil.equalsText(entries.get(t).nextLink, fileName))
				return entries.get(t);
		return null;
	}

}
