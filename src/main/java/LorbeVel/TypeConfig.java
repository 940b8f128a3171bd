package LorbeVel;

/**
 * What type detection (ValueTypeDetector, TypeTracker) looks for in sample values: which types are
 * candidates, the date and time formats and culture values are parsed with, whether the longest
 * value is tracked, and whether types are inferred at all. Every type is a candidate by default.
 */
public class TypeConfig {
	public boolean detectBoolean = true;
	public boolean detectCurrency = true;
	public boolean detectTime = true;
	public boolean detectDate = true;
	public boolean detectDatetime = true;
	public boolean detectDouble = true;
	public boolean detectInteger = true;
	public boolean detectLong = true;
	public boolean detectDecimal = true;
	/** Whether the length of the longest value is kept (for the column size). */
	public boolean trackLength = true;
	/** Whether a trailing percent sign is allowed in a number. */
	public boolean allowPercent = false;
	public String[] dateFormats = new String[0];
	public String[] timeFormats = new String[0];
	/** Whether dates must match their format exactly. */
	public boolean strictParse = false;
	/** The culture numbers and dates are read in (as "en-US"); null for en-US. */
	public String culture = null;
	/** Whether column types are inferred from the values; otherwise every column is text. */
	public boolean inferTypes = true;
	/** Whether the platform's own date and time parsing is used for values no format matches. */
	public boolean platformDateTime = true;

	/** A configuration with every type a candidate. */
	public static TypeConfig create() {
		return new TypeConfig();
	}

	public static TypeConfig createDefault() {
		return create();
	}
}
