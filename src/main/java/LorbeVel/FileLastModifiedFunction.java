package LorbeVel;

import java.io.File;
import java.util.Date;

public class FileLastModifiedFunction extends BaseFormatter implements Formatter {

	@Override
	public String formatValue(String value, String[] params) throws ConnectorException {
		// A null or empty path yields an empty string rather than a date.
		if ((TextUtil.isNullOrEmpty(value))) {
			return "";
		}

		File fileObj = new File(value);
		// A missing file gives lastModified 0, so the epoch date is formatted.
		DateTimeValue inValue = new DateTimeValue(new Date(fileObj.lastModified()));

		return inValue.format("s");
	}

}
