package LorbeVel;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * Bzip2 decompressing component (Apache Commons Compress): begin checks the input (a stream set
 * with setInput or the file set with setPath), writeTo names the output file and finish writes
 * the decompressed data there, reporting progress to its ParserCallback.
 */
class BzipWriter extends BaseStreamComponent {
	private String outputPath = "";

	public BzipWriter(Object callback, Object owner) {
		super(owner);
		if (callback instanceof ParserCallback) {
			this.callback = (ParserCallback) callback;
		}
	}

	public void begin() throws SshException {
		if (isBusy()) {
			raiseError(125, "Component is busy.");
		}
		if (this.sourceStream == null && this.inputFile.equals("")) {
			raiseError(119, "A valid archive stream or filename must be specified.");
		}
		this.state = 1;
	}

	public void writeTo(String path) throws SshException {
		if (isBusy()) {
			raiseError(125, "Component is busy.");
		}
		this.outputPath = normalizePath(path);
	}

	public void finish() throws SshException {
		if (isBusy()) {
			raiseError(125, "Component is busy.");
		}
		if (this.sourceStream == null && this.inputFile.equals("")) {
			raiseError(119, "A valid archive stream or filename must be specified.");
		}
		InputStream raw = null;
		try {
			this.state = 2;
			this.aborted = false;
			this.bytesProcessed = 0L;
			raw = this.sourceStream != null ? this.sourceStream : new FileInputStream(this.inputFile);
			if (this.sourceStream == null) {
				this.totalBytes = new java.io.File(this.inputFile).length();
			}
			BZip2CompressorInputStream in = new BZip2CompressorInputStream(raw, true);
			OutputStream out = new FileOutputStream(this.outputPath);
			try {
				byte[] buffer = new byte[this.bufferSize];
				int n;
				while (!this.aborted && (n = in.read(buffer, 0, buffer.length)) > 0) {
					out.write(buffer, 0, n);
					this.bytesProcessed = in.getCompressedCount();
					fireProgress(0);
				}
			} finally {
				out.close();
			}
			if (this.sourceStream == null || this.closeSourceStream) {
				raw.close();
			}
		} catch (IOException e) {
			handleError(e);
		} finally {
			this.state = 0;
		}
	}
}
