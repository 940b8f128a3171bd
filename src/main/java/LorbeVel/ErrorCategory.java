package LorbeVel;

/**
 * The area an error belongs to. Its number is the high word of the detailed error codes of that
 * area (0x30003 is an OAuth error). ErrorCode is an ErrorCategory too, so its category codes
 * (ErrorCode.OAUTH, ErrorCode.SQL...) and these constants can be used alike.
 */
public class ErrorCategory {
    public static final ErrorCategory CORE = new ErrorCategory(1, "HY000", "Core");
    public static final ErrorCategory RSB = new ErrorCategory(2, "HY000", "RSB");
    public static final ErrorCategory OAUTH = new ErrorCategory(3, "28000", "OAuth");
    public static final ErrorCategory SQL = new ErrorCategory(4, "42000", "SQL");
    public static final ErrorCategory DATA_SOURCE = new ErrorCategory(5, "HY000", "DataSource");
    public static final ErrorCategory METADATA = new ErrorCategory(6, "HY000", "Metadata");
    public static final ErrorCategory STMT = new ErrorCategory(9, "HY000", "Statement");
    public static final ErrorCategory BULK = new ErrorCategory(10, "HY000", "Bulk");
    public static final ErrorCategory HTTP = new ErrorCategory(11, "08S01", "HTTP");
    public static final ErrorCategory DYNAMODB = new ErrorCategory(12, "HY000", "DynamoDB");

    private int code;
    private String sqlState;
    private String name;

    public ErrorCategory(int code, String state, String name) {
        this.code = code;
        this.sqlState = state;
        this.name = name;
    }

    /**
     * For subclasses that keep their own values and override the getters (ErrorCode).
     */
    protected ErrorCategory() {
    }

    public int getCode() {
        return code;
    }

    public String getSqlState() {
        return sqlState;
    }

    public String getMessage() {
        return name;
    }

    /**
     * The category a detailed error code belongs to, taken from its high word; null when no
     * category has that number.
     */
    public static ErrorCategory of(int errorCode) {
        int number = errorCode >>> 16;
        ErrorCategory[] all = { CORE, RSB, OAUTH, SQL, DATA_SOURCE, METADATA, ErrorCode.STORAGE, STMT, BULK, HTTP, DYNAMODB };
        for (ErrorCategory c : all) {
            if (c.getCode() == number)
                return c;
        }
        return null;
    }
}
