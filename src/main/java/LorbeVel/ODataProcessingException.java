package LorbeVel;

/**
 * An error while a row handed to a request configurer was being processed.
 */
class ODataProcessingException extends ODataException {
	ODataProcessingException(String code, String message) {
		super(code, message);
	}
}
