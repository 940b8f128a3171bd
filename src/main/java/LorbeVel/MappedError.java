package LorbeVel;

/**
 * What a server error maps to on the JDBC side: the kind of SQLException to raise (1 client info,
 * 2 and 7 non-transient, 8 data, 9 and 10 plain), its message, SQL state and vendor code.
 */
final class MappedError {
	final int kind;
	final String message;
	final String sqlState;
	final int vendorCode;

	MappedError(int kind, String message, String sqlState, int vendorCode) {
		this.kind = kind;
		this.message = message;
		this.sqlState = sqlState;
		this.vendorCode = vendorCode;
	}
}
