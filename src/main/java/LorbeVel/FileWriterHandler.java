package LorbeVel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The FILEWRITER output: the response text is written to a file (UTF-8), appended to it or
 * replacing it.
 */
public class FileWriterHandler extends OutputHandler {

	private final String filePath;
	private final boolean append;
	private OutputStream out = null;

	public FileWriterHandler(ConfigSession config, String filePath, boolean append) throws ODataException {
		super(config, false);
		this.filePath = filePath;
		this.append = append;
		start();
	}

	@Override
	public void writeString(String markupType) {
	}

	@Override
	public void openSource(ConfigSession config) throws ODataException {
	}

	@Override
	public void writeValue(Object value) {
	}

	@Override
	public void start() throws ODataException {
		if (StringUtils.isNullOrEmpty(filePath))
			throw ErrorFactory2.create(new DataSourceException(ErrorCategory.DATA_SOURCE, "The filepath must be specified to write the response to a file."));
		try {
			ItemUtils.ensureDirectory(ItemUtils.getDirectory(new java.io.File(filePath).getAbsolutePath()));
			out = new FileOutputStream(filePath, append);
		} catch (IOException e) {
			throw ExceptionWrapper.wrap(e);
		}
	}

	@Override
	public void writeChars(char[] ch, int offset, int length) throws Exception {
		out.write(new String(ch, offset, length).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void finish() throws ODataException {
		if (out == null)
			return;
		try {
			out.close();
		} catch (IOException e) {
			throw ExceptionWrapper.wrap(e);
		} finally {
			out = null;
		}
	}
}
