package LorbeVel;

/**
 * An error an operation reports about its own work; it reaches the caller of the operation
 * unchanged.
 */
class OperationException extends ODataException {
	OperationException(String code, String message) {
		super(code, message);
	}
}
