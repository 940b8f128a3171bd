package LorbeVel;

public class ValueParser {

	/**
	 * Null parses to 0, and surrounding whitespace is ignored.
	 */
	public static int parseInt(String value) throws ODataException {
        if (value == null)
            return 0;

        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            throw new ODataException("rsb:StrFormat", "Error parsing integer value [" + value + "]");
        }
    }
	
	public static long parseLong(String value) throws ODataException {
        if (value == null)
            return 0;

        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            throw new ODataException("rsb:StrFormat", "Error parsing long value [" + value + "]");
        }
    }

	/**
	 * A decimal number ("60", "2.5"); null parses to 0, and surrounding whitespace is ignored.
	 */
	public static double parseNumber(String value) throws ODataException {
        if (value == null)
            return 0;

        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            throw new ODataException("rsb:StrFormat", "Error parsing number value [" + value + "]");
        }
    }

    /**
     * Accepts 1/yes/true and 0/no/false, case-insensitive. Null gives false, and anything else
     * throws.
     */
    public static boolean parseBoolean(String value) throws ODataException {
        if (value == null)
            return false;

        value = value.trim();
        if (value.equals("1") || value.toLowerCase().equals("yes") || value.toLowerCase().equals("true"))
            return true;

        if (value.equals("0") || value.toLowerCase().equals("no") || value.toLowerCase().equals("false"))
            return false;

        throw new ODataException("rsb:StrFormat", "Error parsing boolean value [" + value + "]");
    }
}
