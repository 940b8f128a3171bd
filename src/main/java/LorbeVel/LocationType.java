package LorbeVel;

/**
 * Type codes for values written into a JSON body by path (0 object, 1 array, 2 string, 3 number,
 * 4 boolean, 5 null, 6 raw text), and the marker used for an empty name in a JSON path.
 */
public final class LocationType {
	public static final int OBJECT = 0;
	public static final int ARRAY = 1;
	public static final int STRING = 2;
	public static final int NUMBER = 3;
	public static final int BOOLEAN = 4;
	/** The value is written as given, without quoting. */
	public static final int DEFAULT = 6;

	public static final int STRING_VALUE = STRING;
	public static final int NUMBER_VALUE = NUMBER;
	/** A value that is always written as a quoted JSON string. */
	public static final int JSON_STRING = STRING;

	/** Stands for an empty property name in a JSON path. */
	public static final String EMPTY = "_empty_";
	public static final String a = EMPTY;

	private LocationType() {
	}
}
