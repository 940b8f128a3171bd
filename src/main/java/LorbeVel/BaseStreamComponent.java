package LorbeVel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the streaming archive components: the archive input (a file path or a stream), busy state,
 * settings, and the events sent to a ParserCallback (begin entry = onFlags, end entry = onIndex,
 * overwrite = onNames, progress and data = onBlob).
 */
public class BaseStreamComponent extends ConfigurableProcessor {

	protected ParserCallback callback;

	/** True while the defaults are applied by a wrapper. */
	public boolean initializing;

	/** 0 idle, 1 prepared, 2 busy, 3 extracting. */
	protected int state = 0;
	protected boolean aborted = false;

	protected String inputFile = "";
	protected InputStream sourceStream = null;
	protected boolean closeSourceStream = true;

	protected long bytesProcessed = 0L;
	protected long totalBytes = 0L;
	protected int bufferSize = 16384;

	protected String encoding = "";
	protected String fileNameCharset = "";
	protected String pathSeparator = File.separator;

	private boolean writeToProgressEvent = false;
	/** Whether existing files are replaced without asking the listener (Overwrite setting). */
	private boolean overwrite = true;
	private int compressionLevel = 4;

	public BaseStreamComponent(Object owner) {
		super(owner);
	}

	protected void raiseError(int code, String message) throws SshException {
		throw new SshException(code, message);
	}

	public boolean isBusy() {
		return this.state > 1;
	}

	public boolean isWriteToProgressEvent() {
		return this.writeToProgressEvent;
	}

	/** When set, extracted data is delivered through the progress event instead of a file. */
	public void setWriteToProgressEvent(boolean value) {
		this.writeToProgressEvent = value;
	}

	/** Delivers extracted data through the progress event instead of a file. */
	public void setAutoDetect(boolean value) {
		setWriteToProgressEvent(value);
	}

	public void setDepth(int level) {
		this.compressionLevel = level;
	}

	public int getCompressionLevel() {
		return this.compressionLevel;
	}

	/** Sets the archive file; this drops any input stream and closes the open archive. */
	public void setPath(String path) throws SshException {
		if (isBusy()) {
			raiseError(125, "Component is busy.");
		}
		clear(normalizePath(path));
	}

	public void setPrefix(String path) throws SshException {
		setPath(path);
	}

	/** Reads the archive from a stream instead of a file. */
	public void setInput(InputStream input) throws SshException {
		if (isBusy()) {
			raiseError(125, "Component is busy.");
		}
		clear("");
		this.sourceStream = input;
	}

	/** Applies one "name=value" setting (or reads one when no value is given). */
	public String convert(String setting) throws SshException {
		return config(setting);
	}

	/** Closes the open archive and resets the component. */
	public void release() throws SshException {
		this.state = 0;
		cleanup();
		clear("");
	}

	/** Sets a new input file, forgetting the previous input. */
	public void clear(String file) throws SshException {
		this.inputFile = file == null ? "" : file;
		this.sourceStream = null;
		this.bytesProcessed = 0L;
		this.totalBytes = 0L;
	}

	protected void cleanup() {
	}

	@Override
	protected String configure(ParameterToken token) throws SshException {
		return handleConfig(token);
	}

	protected String handleConfig(ParameterToken parm) throws SshException {
		if (parm.nameEquals("Encoding")) {
			if (parm.isValueless()) {
				return this.encoding;
			}
			this.encoding = parm.getRawValue();
			return "";
		} else if (parm.nameEquals("FileNameCharset")) {
			if (parm.isValueless()) {
				return this.fileNameCharset;
			}
			this.fileNameCharset = parm.getRawValue();
			return "";
		} else if (parm.nameEquals("BufferSize")) {
			if (parm.isValueless()) {
				return this.bufferSize + "";
			}
			this.bufferSize = Integer.parseInt(parm.getRawValue().trim());
			return "";
		} else if (parm.nameEquals("Overwrite")) {
			if (parm.isValueless()) {
				return this.overwrite + "";
			}
			this.overwrite = parm.asBoolean();
			return "";
		} else if (parm.nameEquals("CompressionLevel")) {
			if (parm.isValueless()) {
				return this.compressionLevel + "";
			}
			this.compressionLevel = Integer.parseInt(parm.getRawValue().trim());
			return "";
		}
		return super.configure(parm);
	}

	protected String normalizeFileName(String name) {
		return name == null ? "" : name.trim();
	}

	protected String normalizePath(String path) {
		return path == null ? "" : path.trim();
	}

	/** The part of a path after its last slash or backslash. */
	protected String extractFileName(String path) {
		int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return i < 0 ? path : path.substring(i + 1);
	}

	private int percentDone() {
		if (this.totalBytes <= 0L) {
			return 0;
		}
		return (int) Math.min(100L, this.bytesProcessed * 100L / this.totalBytes);
	}

	protected void fireBeginEntry(int index, boolean[] skip) {
		if (this.callback != null) {
			this.callback.onFlags(index, skip);
		}
	}

	protected void fireEndEntry(int index) {
		if (this.callback != null) {
			this.callback.onIndex(index);
		}
	}

	protected void fireProgress(int index) {
		if (this.callback != null) {
			this.callback.onBlob(null, this.inputFile, this.bytesProcessed, percentDone());
		}
	}

	/** Sends length bytes of data with the progress event. */
	protected void fireData(byte[] data, int length, String name, long position) {
		if (this.callback != null) {
			byte[] chunk = data;
			if (data != null && length != data.length) {
				chunk = new byte[length];
				System.arraycopy(data, 0, chunk, 0, length);
			}
			this.callback.onBlob(chunk, name, position, percentDone());
		}
	}

	/**
	 * Writes one entry read from in: to target when given, else through the progress event when
	 * WriteToProgressEvent is set, else to the file at path. Returns false when the entry was not
	 * written (an existing file that is not to be overwritten).
	 */
	protected boolean writeEntry(String path, String name, InputStream in, long modified, int index, boolean isDirectory,
			OutputStream target) throws IOException, SshException {
		if (isDirectory) {
			File dir = new File(path);
			if (!dir.exists() && !dir.mkdirs()) {
				raiseError(113, "Failed to create necessary directories.");
			}
			return true;
		}
		OutputStream out = target;
		File file = null;
		if (out == null && !this.writeToProgressEvent) {
			file = new File(path);
			if (file.exists() && !this.overwrite) {
				boolean[] overwriteFile = new boolean[] { false };
				String[] names = new String[] { path };
				if (this.callback != null) {
					this.callback.onNames(names, overwriteFile);
				}
				if (!overwriteFile[0]) {
					return false;
				}
				file = new File(names[0]);
			}
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			out = new FileOutputStream(file);
		}
		try {
			byte[] buffer = new byte[this.bufferSize];
			long written = 0L;
			int n;
			while (!this.aborted && (n = in.read(buffer, 0, buffer.length)) > 0) {
				if (in instanceof GzipInputStream) {
					this.bytesProcessed = ((GzipInputStream) in).getBytesRead();
				} else {
					this.bytesProcessed += n;
				}
				if (out == null) {
					fireData(buffer, n, name, written);
				} else {
					out.write(buffer, 0, n);
					fireProgress(index);
				}
				written += n;
			}
		} finally {
			if (out != null && target == null) {
				out.close();
			}
		}
		if (file != null && modified > 0L) {
			file.setLastModified(modified);
		}
		return true;
	}

	protected void handleError(Exception e) throws SshException {
		if (e instanceof SshException) {
			throw (SshException) e;
		}
		throw new SshException(e);
	}
}
