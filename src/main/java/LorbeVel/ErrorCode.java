package LorbeVel;

public class ErrorCode extends ErrorCategory {
	/**
	 * Each entry pairs a numeric code with an SQL state. Some states are shared, such as 42000.
	 */
	public static ErrorCode GENERIC_ERROR =  new ErrorCode (1003, "HY000", "");
    public static ErrorCode MEMORY_ALLOC =  new ErrorCode (1037, "HY001", "");
    public static ErrorCode BAD_HANDSHAKE =	new ErrorCode (1043, "08S01", "");
	public static ErrorCode SYNTAX_ERROR =	new ErrorCode (1064, "42000", "");
    public static ErrorCode UNSUPPORTED_OP = new ErrorCode (1148, "42000", "");
	public static ErrorCode SERVER_GONE =	new ErrorCode (1047, "08S01", "");
	public static ErrorCode WRONG_STATE = new ErrorCode (1314, "0A000", "");
	public static ErrorCode ACCESS_DENIED =	new ErrorCode (1045, "28000", "");
	public static ErrorCode CLIENT_ERROR = new ErrorCode (2001, "42000", "");
	public static ErrorCode QUERY_TOO_LARGE = new ErrorCode (1149, "42000", "");
	/** Error categories; the category number is the high word of the detailed error codes (0x30003 is an OAuth error). */
	public static ErrorCode OAUTH = new ErrorCode (3, "28000", "OAuth");
	public static ErrorCode DATA_SOURCE = new ErrorCode (5, "HY000", "DataSource");
	public static ErrorCode RSB = new ErrorCode (2, "HY000", "RSB");
	public static ErrorCode SQL = new ErrorCode (4, "42000", "SQL");
	public static ErrorCode METADATA = new ErrorCode (6, "HY000", "Metadata");
	public static ErrorCode STORAGE = new ErrorCode (7, "HY000", "Storage");

	private int code;
	private String sqlState;
	private String message;
	
	public ErrorCode (int code, String state, String message) {
		this.code = code;
		this.sqlState = state;
		this.message = message;
	}
	
	public int getCode () {
		return code;
	}

	public String getSqlState() {
		return sqlState;
	}
	
	public String getMessage () {
		return message;
	}

	/**
	 * Returns a copy with the new message. The shared constants themselves are never changed.
	 */
	public ErrorCode withMessage (String message) {
		return new ErrorCode(this.code, this.sqlState,message);
	}
}
