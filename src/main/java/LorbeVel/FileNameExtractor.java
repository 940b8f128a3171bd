package LorbeVel;

import java.io.File;

public class FileNameExtractor extends AttributeFormatter2 implements Formatter {
	@Override
	public String formatValue(String value, String[] parameters) throws ODataException {
		try {
			if (!StringUtils.isEmpty(value) && !StringUtils.isBlank(value)) {
				return new File(value).getName();
			}
			return "";
		} catch (Exception ex) {
			// Fallback path taken only if the File call throws: cuts after the last slash or
			// backslash, and "." or ".." yields an empty name.
			int n = Math.max(value.lastIndexOf("\\"), value.lastIndexOf("/"));
			String result = value;
			if (n >= 0) {
				result = value.substring(n + 1);
			}
			if (result.equals("..") || result.equals(".")) {
				result = "";
			}
			return result;
		}
	}
}
