package LorbeVel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the files a script reads: a stream given to the call for the path, else the file.
 */
class FileOpener implements FileAccess {
	private final CallContext2 context;

	FileOpener(CallContext2 context) {
		this.context = context;
	}

	/** The time the file was last changed; fails when there is no such file. */
	public long lastModified(String path) throws IOException {
		File file = new File(path);
		if (!file.exists())
			throw new FileNotFoundException("The file " + path + " does not exist.");
		return file.lastModified();
	}

	/** Opens path for reading (mode "r"); append applies to writing modes only. */
	public InputStream open(String path, String mode, boolean append) throws IOException {
		if (mode == null || !mode.startsWith("r"))
			throw new IOException("The file " + path + " can only be opened for reading here.");
		InputStream given = context == null ? null : context.openStream(path);
		return given != null ? given : new FileInputStream(path);
	}
}
