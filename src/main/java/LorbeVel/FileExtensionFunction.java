package LorbeVel;

/**
 * <p>Returns the file extension of the file name derived from the value.
 * The result includes the leading period (for instance, ".txt").  If the
 * name has no period, or the value is empty, the result is an empty
 * string.</p>
 */
public class FileExtensionFunction extends AttributeFormatter2 implements Formatter {

	@Override
	public String formatValue(String value, String[] params) throws ODataException {
		// Null and empty input return an empty string before the file name is extracted.
		if (StringUtils.isEmpty(value)) {
			return "";
		}

		String name = new FileNameExtractor().formatValue(value, null);
		int loc = name.lastIndexOf('.');
		if (loc < 0) {
			return "";
		} else {
			// The last period is used, so "a.tar.gz" gives ".gz".
			return name.substring(loc);
		}
	}

}
