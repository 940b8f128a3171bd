/*
 * Lists a remote node's entries together with the contents of any archives among them, recursing
 * into nested archives up to a configured depth. extractSingle queries the transport, adds
 * matching entries to the shared results list, and downloads each archive to a temp file before
 * addFiles walks its entries. extractEntries handles a path that points into an archive, and
 * addNestedFiles follows that path's tokens through nested archives. Each walk unpacks into a
 * random temp directory, checks that every entry path stays inside it, and deletes it afterward.
 */
package LorbeVel;

import java.io.File;
import java.io.IOException;

class DirectoryListing extends ArchiveExtractor {

	private ObjectFilterList results;
	/**
	 * -1 means unlimited. It is 0 when subdirectories are not requested, and then every archive is
	 * skipped, since pathLevel is at least 1.
	 */
	private final int maxDepth;

	public DirectoryListing(RequestHandler2 handler, DataSession source, HttpResponseHandler2 transport) throws ODataException {
		super(handler, source, transport);
		// The filter read from the source is kept only until extractSingle replaces it.
		this.results = RemotePaths.readFileFilter(source);
		this.maxDepth = StringUtils.toBoolean(source.getProperty("IncludeSubdirectories"), false) ?
			StringUtils.toInt(source.getProperty("DirectoryRetrievalDepth"), /* unlimited */ - 1) :
			0;
	}

	@Override
	protected void extractSingle(StorageNode file) throws ODataException {
		ObjectFilterList entries = this.transport.query(file);
		// An empty query result becomes the results as is, so nothing else is scanned.
		if (entries.size() == 0) {
			this.results = entries;
			return;
		}
		this.results = RemotePaths.noFileFilter();
		StorageNode f;
		ArchiveType nextType;
		int pathLevel;
		String tempFileName;
		ObjectFilterList temp;
		for (int i = 0; i < entries.size(); i++) {
			f = entries.get(i);
			this.results.addIfMatched(f);
			// Only regular files whose name maps to a known archive type go past the next check.
			// Every entry is still reported above.
			nextType = detectType(f.getName());
			if (!f.isFile() || nextType == ArchiveType.UNKNOWN) {
				continue;
			}
			// If countPathLevels gives 0 for a direct child, pathLevel is 1. With maxDepth 0 that
			// archive is then skipped.
			pathLevel = RemotePaths.countPathLevels(file.getAbsolutePath(), f) + 1;
			if (pathLevel > this.maxDepth && this.maxDepth != - 1) {
				// Ignore files past the supported depth.
				continue;
			}
			tempFileName = f.getAbsolutePath();
			// Rejects names such as ones with parent-directory parts that would resolve outside
			// the temp directory before anything is written there.
			if (super.unixPaths && !isWithin(StringUtils.getTempDirectory(), StringUtils.combinePath(StringUtils.getTempDirectory(), f.getName()))) {
				throw new ODataException(StringUtils.getClassName(this), "File name is outside the temporary directory: " + f.getName());
			}
			try {
				if (super.unixPaths) {
					tempFileName = StringUtils.combinePath(StringUtils.getTempDirectory(), f.getName());
					BinaryStream stream = null;
					try {
						// The remote file is streamed into the temp file through the context body
						// stream. The stream is closed before addFiles reads the file.
						stream = new FileOutput(tempFileName, false);
						this.context.setBodyStream(stream);
						this.transport.run(f.clone());
					}
					finally {
						if (stream != null) {
							stream.close();
						}
					}
				}
				// A fresh filter list collects this archive's matches, which are then appended to
				// results.
				temp = RemotePaths.readFileFilter(this.source);
				this.addFiles(f.getAbsolutePath(), nextType, tempFileName, temp, pathLevel);
				results.addAll(temp);
			}
			catch (Exception ex) {
				throw ErrorFactory2.wrap((Throwable) ex);
			}
			finally {
				if (super.unixPaths) {
					// Removes the downloaded copy even when listing the archive failed.
					StringUtils.deleteFile(tempFileName);
				}
			}
		}
	}

	@Override
	protected void extractEntries(StorageNode file, ArchiveType zipType, String tempFileName, String[] path, int level, String parent) throws ODataException {
		// All path tokens are consumed, so the whole archive is listed. Otherwise the remaining
		// tokens lead into nested archives.
		if (level == path.length) {
			this.addFiles(file.getAbsolutePath(), zipType, tempFileName, results, 0);
		}
		else {
			addNestedFiles(zipType, tempFileName, path, level, this.results, parent, 0);
		}
	}

	public ObjectFilterList getResults() {
		return results;
	}

	private void addFiles(String sourceDir, ArchiveType zipType, String tempFileName, ObjectFilterList ret, int level) throws ODataException {
		// An entry at depth 2 with maxDepth 1 returns without opening the archive.
		if (this.maxDepth >= 0 && level > this.maxDepth) {
			return;
		}
		ArchiveHandler zip = createArchive(tempFileName, zipType);
		String tempDirName = StringUtils.combinePath(StringUtils.getTempDirectory(), StringUtils.randomName());
		try {
			zip.close();
			String entryName, path;
			ArchiveType nextType;
			String name;
			for (int i = 0; i < zip.getFileCount(); i++) {
				entryName = zip.getEntryName(i);
				path = joinPath(sourceDir, entryName);
				// With separator "/", level 1 and entry "a/b/c.zip" give 1 + 3 - 1 = 3.
				int currLevel = level + StringUtils.split(entryName, true, File.separator).length - 1;
				if (this.maxDepth >= 0 && currLevel > this.maxDepth) {
					// Skip entry.
					continue;
				}
				nextType = detectType(entryName);
				name = lastPathElement(entryName);
				if (nextType != ArchiveType.UNKNOWN) {
					String entryFile = StringUtils.combinePath(tempDirName, entryName);
					// Entries resolving outside tempDirName abort the whole listing with an
					// exception.
					if (!isWithin(tempDirName, entryFile)) {
						throw new ODataException(StringUtils.getClassName(this), "Archive entry is outside the extraction directory: " + entryName);
					}
					zip.addEntry(tempDirName);
					zip.setDestination(entryName);
					// A GZIP entry is reported under the source directory, not as an entry of its
					// own, and its level is not increased in the recursive call.
					if (zipType == ArchiveType.GZIP) {
						path = sourceDir;
					}
					else {
						ret.addIfMatched(new StorageNode(
							this.source.getAuthMode(),
							path,
							name,
							!entryName.endsWith(File.separator))
						);
					}
					addFiles(path, nextType, entryFile, ret,
						zipType == ArchiveType.GZIP ? currLevel : currLevel + 1);
				}
				else if (zipType != ArchiveType.GZIP) {
					ret.addIfMatched(new StorageNode(
						this.source.getAuthMode(),
						path,
						name,
						!entryName.endsWith(File.separator))
					);
				}
			}
		}
		catch (Exception ex) {
			throw ErrorFactory2.wrap((Throwable) ex);
		}
		finally {
			// The temp directory is removed whether or not the walk succeeded.
			zip.extractAll();
			StringUtils.deleteDirectory(tempDirName);
		}
	}

	private void addNestedFiles(ArchiveType zipType, String tempFileName, String[] tokens, int level, ObjectFilterList ret,
		String parent, int depth) throws ODataException {
		// True once a recursive call has passed level + 1 after consuming every token. From then
		// on all entries are listed, subject to depth.
		boolean lookForSubdirectories = level > tokens.length;
		if (lookForSubdirectories) {
			// Journeying further into hierarchy.
			if (this.maxDepth >= 0 && depth > this.maxDepth) {
				// Stop processing, depth reached.
				return;
			}
		}
		ArchiveHandler zip = createArchive(tempFileName, zipType);
		String tempDirName = StringUtils.combinePath(StringUtils.getTempDirectory(), StringUtils.randomName());
		try {
			zip.close();
			if (zipType == ArchiveType.GZIP) {
				// GZIP is read as holding one entry, at index 0.
				String file = zip.getEntryName(0);
				ArchiveType next = detectType(file);
				if (next != ArchiveType.UNKNOWN) {
					if (!isWithin(tempDirName, StringUtils.combinePath(tempDirName, file))) {
						throw new ODataException(StringUtils.getClassName(this), "Archive entry is outside the extraction directory: " + file);
					}
					zip.addEntry(tempDirName);
					zip.setDestination(file);
					this.addNestedFiles(next, StringUtils.combinePath(tempDirName, file), tokens, level, ret, parent, depth);
				}
				else if (lookForSubdirectories) {
					// Actual file, end.
					ret.addIfMatched(new StorageNode(
						this.source.getAuthMode(),
						parent,
						lastPathElement(parent, this.unixPaths ? "/" : File.separator),
						true));
				}
			}
			else {
				StringBuilder path = new StringBuilder();
				boolean endsWithFile = false;
				// Collects tokens up to the first one naming an archive. For tokens
				// ["d","in.zip","x"] from level 0, this builds "d/in.zip" and stops at level 2
				// with endsWithFile set.
				while (level < tokens.length) {
					if (path.length() > 0) {
						path.append(File.separator);
					}
					path.append(tokens[level]);
					if (detectType(tokens[level]) != ArchiveType.UNKNOWN) {
						endsWithFile = true;
						level++;
						break;
					}
					level++;
				}
				if (!endsWithFile) {
					// A trailing separator makes the prefix match only that directory's contents.
					path.append(File.separator);
				}
				for (int i = 0; i < zip.getFileCount(); i++) {
					String file = zip.getEntryName(i);
					boolean selected = lookForSubdirectories ||
						file.startsWith(path.toString());
					if (!selected) {
						continue;
					}
					String entryName = joinPath(parent, file);
					// Counts only the parts after the prefix. The result is floored at 0, so the
					// entry equal to the prefix does not go negative.
					int currentDepth = Math.max(0, depth + StringUtils.split(file.substring(path.length()), true, File.separator).length - 1);
					if (this.maxDepth >= 0 && currentDepth > this.maxDepth) {
						// Skip archive depth, too deep.
						continue;
					}
					ArchiveType next = detectType(file);
					String name = lastPathElement(file);
					if (next != ArchiveType.UNKNOWN) {
						// Archives are reported as entries only when the path ended at a directory
						// and all tokens are consumed.
						if (level >= tokens.length && !endsWithFile && next != ArchiveType.GZIP) {
							// Report archive files.
							ret.addIfMatched(new StorageNode(
								this.source.getAuthMode(),
								entryName,
								name,
								!file.endsWith(File.separator))
							);
							currentDepth++;
						}
						if (!isWithin(tempDirName, StringUtils.combinePath(tempDirName, file))) {
							throw new ODataException(StringUtils.getClassName(this), "Archive entry is outside the extraction directory: " + file);
						}
						zip.addEntry(tempDirName);
						zip.setDestination(file);
						this.addNestedFiles(next, StringUtils.combinePath(tempDirName, file),
							tokens, level < tokens.length ? level : level + 1, ret, entryName, currentDepth);
					}
					else if (!file.equalsIgnoreCase(path.toString())) {
						ret.addIfMatched(new StorageNode(
							this.source.getAuthMode(),
							entryName,
							name,
							!file.endsWith(File.separator))
						);
					}
				}
			}
		}
		catch (Exception ex) {
			throw ErrorFactory2.wrap((Throwable) ex);
		}
		finally {
			zip.extractAll();
			StringUtils.deleteDirectory(tempDirName);
		}
	}

	private static String lastPathElement(String path) {
		return lastPathElement(path, File.separator);
	}

	private static boolean isWithin(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The appended separator stops base "/tmp/a" from matching "/tmp/ab". An IOException
			// yields false, so callers throw.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}
		catch (IOException ex) {
			return false;
		}
	}

	private static String lastPathElement(String path, String separator) {
		// For "a/b/c.zip" with "/" this returns "c.zip".
		String[] tokens = StringUtils.split(path, true, separator);
		return tokens[tokens.length - 1];
	}
}
