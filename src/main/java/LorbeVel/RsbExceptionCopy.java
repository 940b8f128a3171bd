package LorbeVel;

/**
 * A copy of a script error that has already been reported, thrown again so the calls above it
 * stop; the logger does not log it a second time.
 */
class RsbExceptionCopy extends ODataException {
	private static final long serialVersionUID = 1L;

	RsbExceptionCopy(ODataException reported) {
		super(reported.getErrorCode(), reported.getMessage(), reported);
	}
}
