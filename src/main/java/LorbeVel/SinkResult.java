package LorbeVel;

/**
 * What a ResultSink has received so far: counts, the outcome and the last error.
 */
class SinkResult {
	int rowCount;
	int affectedRows;
	boolean success;
	int errorCode;
	String errorMessage;
}
