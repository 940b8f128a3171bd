package LorbeVel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the files a script reads: a stream given to the call for the path, else the file.
 */
class FileOpener {
	private final CallContext2 context;

	FileOpener(CallContext2 context) {
		this.context = context;
	}

	/** Opens path for reading (mode "r"); append applies to writing modes only. */
	InputStream open(String path, String mode, boolean append) throws IOException {
		if (mode == null || !mode.startsWith("r"))
			throw new IOException("The file " + path + " can only be opened for reading here.");
		InputStream given = context == null ? null : context.openStream(path);
		return given != null ? given : new FileInputStream(path);
	}
}
