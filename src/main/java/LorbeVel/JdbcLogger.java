package LorbeVel;

/**
 * The log categories the driver's result sets write under: cursor movement and conversion
 * warnings.
 */
final class JdbcLogger {
	static final LogCategory BitCursor = LogCategory.RESULTS;

	static final LogCategory BitWarning = LogCategory.DATA_CONVERSION.withLabel("Warning");

	private JdbcLogger() {
	}
}
