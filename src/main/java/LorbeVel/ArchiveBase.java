package LorbeVel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Base of the archive components that keep a list of entries (items): the archive (a file path,
 * an input stream or bytes), the folder entries are extracted to, busy state, settings, and the
 * events sent to an ExtendedResource (begin entry = onStatus, progress = onProgress, error =
 * onFile, overwrite = onNames, data = onData). Subclasses read the archive's entries (listArchive)
 * and extract one entry at a time (extractEntry); extract drives them.
 */
public abstract class ArchiveBase extends ConfigurableProcessor {

	/** True while the defaults are applied by a wrapper. */
	public boolean initializing;

	protected ExtendedResource resource;
	/** Whether the archive may be read from an input stream. */
	protected boolean streamable;

	/** 0 idle, 1 listing, 2 writing, 3 extracting. */
	protected int state = 0;
	protected boolean aborted = false;

	protected String archivePath = "";
	protected InputStream inputStream = null;
	protected OutputStream outputStream = null;
	protected boolean closeOutput = true;

	protected Vector items = new Vector();
	protected boolean[] selected = new boolean[0];

	/** The folder entries are extracted to. */
	protected String baseDir = "";
	protected String encoding = "";
	protected int bufferSize = 16384;

	protected long bytesWritten = 0L;
	protected long totalBytes = 0L;
	/** When set, data is delivered through onData instead of being written to files. */
	protected boolean progressEnabled = false;

	private int compressionLevel = 4;
	private boolean recursive = false;
	private boolean overwrite = false;
	private String fileMask = "";
	private int lastPercent = -1;

	public ArchiveBase(Object owner) {
		super(owner);
	}

	// ---- what subclasses provide ----

	public abstract Vector getEntries();

	/** Reads the entries of the archive into items. */
	public abstract void listArchive() throws SshException;

	/** Extracts the entry at index to baseDir (or through onData). */
	protected abstract void extractEntry(int index) throws SshException;

	/** Opens the archive for extraction. */
	protected abstract void openInput() throws IOException, SshException;

	/** Called before the archive file is replaced; closes what reading keeps open. */
	protected abstract void prepareOutput() throws IOException;

	/** Adds an empty entry of the subclass's type to items. */
	protected abstract void addNewEntry();

	/** Closes what extraction or listing opened. */
	protected abstract void releaseResources() throws IOException;

	// ---- settings ----

	protected void fail(int code, String message) throws SshException {
		throw new SshException(code, message);
	}

	public boolean isBusy() {
		return this.state > 1;
	}

	public String getArchivePath() {
		return this.archivePath;
	}

	/** Sets the archive file; the entries read before are dropped. */
	public void setPath(String path) throws SshException {
		if (isBusy()) {
			fail(125, "Component is busy.");
		}
		this.archivePath = path == null ? "" : path.trim();
		this.inputStream = null;
		resetState();
	}

	/** Entries to extract, as a mask with * and ? (empty: all). */
	public void setName(String mask) throws SshException {
		this.fileMask = mask == null ? "" : mask;
	}

	/** Sets the folder entries are extracted to. */
	public void addEntry(String folder) throws SshException {
		if (isBusy()) {
			fail(125, "Component is busy.");
		}
		String dir = folder == null ? "" : folder.trim();
		if (dir.length() > 0 && !dir.endsWith("/") && !dir.endsWith("\\")) {
			dir += File.separator;
		}
		this.baseDir = dir;
	}

	public void setRecursive(boolean recursive) throws SshException {
		this.recursive = recursive;
	}

	public boolean isRecursive() {
		return this.recursive;
	}

	/** Whether existing files are overwritten without asking the listener. */
	public void setOverwrite(boolean overwrite) throws SshException {
		this.overwrite = overwrite;
	}

	/** Delivers extracted data through onData instead of writing files. */
	public void setActive(boolean value) throws SshException {
		setProgressEvent(value);
	}

	public boolean getProgressEvent() {
		return this.progressEnabled;
	}

	public void setProgressEvent(boolean value) {
		this.progressEnabled = value;
	}

	public int getCompressionLevel() {
		return this.compressionLevel;
	}

	public void setCompressionLevel(int level) throws SshException {
		if (level < 0 || level > 9) {
			fail(103, "Invalid compression level: " + level);
		}
		this.compressionLevel = level;
	}

	/** Reads the archive from bytes instead of a file. */
	public void setData(byte[] data) {
		this.inputStream = data == null ? null : new ByteArrayInputStream(data);
	}

	/** Applies one "name=value" setting, or reads one when no value is given. */
	public String resolveName(String setting) throws SshException {
		return config(setting);
	}

	@Override
	protected String configure(ParameterToken token) throws SshException {
		return getOrSetAttribute(token);
	}

	protected String getOrSetAttribute(ParameterToken token) throws SshException {
		if (token.nameEquals("Encoding")) {
			if (token.isValueless()) {
				return this.encoding;
			}
			this.encoding = token.getRawValue();
			return "";
		} else if (token.nameEquals("BufferSize")) {
			if (token.isValueless()) {
				return this.bufferSize + "";
			}
			this.bufferSize = token.asInt();
			return "";
		} else if (token.nameEquals("Overwrite")) {
			if (token.isValueless()) {
				return this.overwrite + "";
			}
			this.overwrite = token.asBoolean();
			return "";
		} else if (token.nameEquals("CloseStreamAfterProcessing")) {
			if (token.isValueless()) {
				return this.closeOutput + "";
			}
			this.closeOutput = token.asBoolean();
			return "";
		}
		return super.configure(token);
	}

	// ---- running ----

	/** Starts a new archive: closes what is open and clears the entries. */
	public void begin() throws IOException {
		releaseResources();
		this.aborted = false;
		this.state = 0;
		this.items.clear();
		this.selected = new boolean[0];
	}

	/** Clears the entries read or added. */
	protected void resetState() {
		this.items.clear();
		this.selected = new boolean[0];
		this.bytesWritten = 0L;
		this.totalBytes = 0L;
	}

	/**
	 * Prepares writing the archive: a target is needed, every entry is selected unless chosen
	 * otherwise, and the total size is taken for progress. False when there is nothing to write to.
	 */
	protected boolean beginWrite() throws SshException {
		if (this.outputStream == null && this.archivePath.equals("") && !this.progressEnabled) {
			fail(119, "A valid archive filename must be specified.");
		}
		if (this.selected.length != this.items.size()) {
			boolean[] all = new boolean[this.items.size()];
			for (int i = 0; i < all.length; i++) {
				all[i] = i >= this.selected.length || this.selected[i];
			}
			this.selected = all;
		}
		this.aborted = false;
		this.bytesWritten = 0L;
		this.lastPercent = -1;
		this.totalBytes = 0L;
		for (int i = 0; i < this.items.size(); i++) {
			Object item = this.items.elementAt(i);
			if (this.selected[i] && item instanceof DefaultMs) {
				File f = new File(((DefaultMs) item).getSourcePath());
				this.totalBytes += f.isFile() ? f.length() : 0L;
			}
		}
		return true;
	}

	/**
	 * Extracts the entries (those matching the mask set with setName) to the folder set with
	 * addEntry; the archive is listed first when that has not been done.
	 */
	public void extract() throws SshException {
		this.aborted = false;
		if (isBusy()) {
			fail(125, "Component is busy.");
		}
		if (this.inputStream == null && this.archivePath.equals("")) {
			fail(119, "A valid archive filename must be specified.");
		}
		try {
			if (this.items.isEmpty()) {
				listArchive();
			}
			this.state = 3;
			this.bytesWritten = 0L;
			this.lastPercent = -1;
			this.totalBytes = 0L;
			for (int i = 0; i < this.items.size(); i++) {
				this.totalBytes += ((ArchiveEntry) this.items.elementAt(i)).getSize();
			}
			openInput();
			for (int i = 0; i < this.items.size() && !this.aborted; i++) {
				if (matchesMask(((ArchiveEntry) this.items.elementAt(i)).getStoredName())) {
					boolean[] skip = new boolean[] { false };
					filterItem(i, skip);
					if (!skip[0]) {
						extractEntry(i);
						itemDone(i);
					}
				}
			}
			releaseResources();
		} catch (IOException e) {
			handleError(e);
		} finally {
			this.state = 0;
		}
	}

	/** Extracts the one entry stored under name. */
	public void setDestination(String name) throws SshException {
		String mask = this.fileMask;
		this.fileMask = name == null ? "" : name;
		try {
			extract();
		} finally {
			this.fileMask = mask;
		}
	}

	private boolean matchesMask(String name) {
		if (this.fileMask.length() == 0) {
			return true;
		}
		StringBuilder regex = new StringBuilder();
		for (char c : this.fileMask.toCharArray()) {
			if (c == '*') {
				regex.append(".*");
			} else if (c == '?') {
				regex.append('.');
			} else {
				regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
			}
		}
		return toStoredName(name).matches(regex.toString());
	}

	/** Closes what is open after an aborted run. */
	protected void cleanup() {
		try {
			releaseResources();
		} catch (IOException e) {
			// the run already failed or was aborted
		}
		this.state = 0;
	}

	protected void handleError(Exception e) throws SshException {
		cleanup();
		if (e instanceof SshException) {
			throw (SshException) e;
		}
		throw new SshException(e, 113, "An I/O exception has occurred: " + SshException.describe(e));
	}

	// ---- entries ----

	/** The stored name with the local separator. */
	protected String toLocalName(String name) {
		return name.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}

	/** The local name with '/' as separator, as archives store it. */
	protected String toStoredName(String name) {
		return name.replace('\\', '/');
	}

	/** The part of a path after its last separator. */
	protected String stripPath(String path) {
		int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return i < 0 ? path : path.substring(i + 1);
	}

	/** True when the entry at sourcePath must be skipped: it is the archive being written. */
	protected boolean validateItem(String sourcePath, int index) {
		if (this.archivePath.equals("") || sourcePath.equals("")) {
			return false;
		}
		try {
			return new File(sourcePath).getCanonicalPath().equals(new File(this.archivePath).getCanonicalPath());
		} catch (IOException e) {
			return false;
		}
	}

	/** False when the entry's stored name is absolute or leads out of its root with "..". */
	protected boolean isValidPath(int index) {
		String name = toStoredName(((ArchiveEntry) this.items.elementAt(index)).getStoredName());
		if (name.startsWith("/") || (name.length() > 1 && name.charAt(1) == ':')) {
			return false;
		}
		for (String part : name.split("/")) {
			if (part.equals("..")) {
				return false;
			}
		}
		return true;
	}

	/** The begin-entry event: the listener may set skip[0]. */
	protected void filterItem(int index, boolean[] skip) {
		if (this.resource != null) {
			this.resource.onStatus(index, skip);
		}
	}

	/** Called when an entry is done. */
	protected void itemDone(int index) throws SshException {
		checkProgress(index);
	}

	/** Sends the progress percentage when it changed. */
	protected void checkProgress(int index) throws SshException {
		if (this.resource == null) {
			return;
		}
		int percent = this.totalBytes <= 0L ? 0 : (int) Math.min(100L, this.bytesWritten * 100L / this.totalBytes);
		if (percent != this.lastPercent) {
			this.lastPercent = percent;
			this.resource.onProgress(percent);
		}
	}

	/** Sends length bytes of data (or none) with the position reached. */
	protected void writeChunk(byte[] data, int length, String name, long position) {
		if (this.resource != null) {
			byte[] chunk = data;
			if (data != null && length != data.length) {
				chunk = new byte[length];
				System.arraycopy(data, 0, chunk, 0, length);
			}
			int percent = this.totalBytes <= 0L ? 0 : (int) Math.min(100L, position * 100L / this.totalBytes);
			this.resource.onData(chunk, name, position, percent);
		}
	}

	protected void reportError(String message, int code, int index, String name) throws SshException {
		reportError(message, code, index, name, true);
	}

	/** The error event: the run goes on when the listener leaves (or sets) ignore true. */
	protected void reportError(String message, int code, int index, String name, boolean ignore) throws SshException {
		boolean[] ignored = new boolean[] { ignore };
		if (this.resource != null) {
			this.resource.onFile(message, code, index, name, ignored);
		}
		if (!ignored[0]) {
			fail(code, message);
		}
	}

	/**
	 * Writes one entry read from input to baseDir + path, or through onData when that is set.
	 * An existing file is replaced only when Overwrite is set or the listener agrees (onNames).
	 */
	protected void extractStream(String path, String storedName, InputStream input, long modified, int index, OutputStream target)
			throws SshException {
		OutputStream out = target;
		File file = null;
		try {
			if (out == null && !this.progressEnabled) {
				file = new File(this.baseDir + path);
				if (!isValidPath(index)) {
					reportError("File has relative path outside the root folder.", 136, index, storedName, true);
					return;
				}
				if (file.exists() && !this.overwrite) {
					String[] names = new String[] { file.getPath() };
					boolean[] replace = new boolean[] { false };
					if (this.resource != null) {
						this.resource.onNames(names, replace);
					}
					if (!replace[0]) {
						return;
					}
					file = new File(names[0]);
				}
				if (file.getParentFile() != null && !file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
					fail(113, "Failed to create necessary directories.");
				}
				out = new FileOutputStream(file);
			}
			try {
				byte[] buffer = new byte[this.bufferSize];
				long position = 0L;
				int n;
				while (!this.aborted && (n = input.read(buffer, 0, buffer.length)) > 0) {
					position += n;
					this.bytesWritten += n;
					if (out != null) {
						out.write(buffer, 0, n);
					} else {
						writeChunk(buffer, n, storedName, position);
					}
					checkProgress(index);
				}
			} finally {
				input.close();
				if (out != null && target == null) {
					out.close();
				}
			}
			if (file != null && modified > 0L) {
				file.setLastModified(modified);
			}
		} catch (IOException e) {
			throw new SshException(e, 113, "An I/O exception has occurred: " + SshException.describe(e));
		}
	}
}
