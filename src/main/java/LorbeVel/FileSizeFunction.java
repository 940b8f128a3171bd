package LorbeVel;

import java.io.File;

/**
 * Returns the file length in bytes; for a missing file java.io.File.length gives "0".
 */
public class FileSizeFunction extends AttributeFormatter2 implements Formatter {
	@Override
	public String formatValue(String value, String[] args) throws ODataException {
		if (StringUtils.isEmpty(value)) {
			return "";
		}
		File f = new File(value);
		return f.length() + "";
	}
}
