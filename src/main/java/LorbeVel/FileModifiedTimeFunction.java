package LorbeVel;

import java.io.File;

public class FileModifiedTimeFunction extends AbstractFunction {

	public FileModifiedTimeFunction() {
		super("FILEMODIFIEDTIME", 93, 1, 1);
	}

	@Override
	public Object evaluate(AbstractContext ctx, Object[] params) throws Exception {
		checkArgs(params);
		String filename = FormatUtil.toText(params[0], (String) null);
		// A blank name is reported with an empty value rather than the input.
		if (StringUtils.isBlank(filename)) {
			throw ErrorMessages4.createError("Function", "The URI is invalid '{0}'.", new Object[]{""});
		}
		filename = StringUtils.toPath(filename);
		File file;
		try {
			file = new File(filename);
		} catch (Exception e) {
			throw ErrorMessages4.createError("Function", "The URI is invalid '{0}'.", new Object[]{filename});
		}
		// Directories and unreadable paths are rejected the same way as bad names.
		if (file == null || !StringUtils.isReadable(file) || !file.isFile()) {
			throw ErrorMessages4.createError("Function", "The URI is invalid '{0}'.", new Object[]{filename});
		}
		// lastModified returns 0 when the time cannot be read.
		return DateTimeValue.fromMillis(file.lastModified(), false).toValue();
	}


}
