package LorbeVel;

/**
 * Access to a script was refused because the caller is not signed in.
 */
class AuthRequiredException extends ODataException {
	AuthRequiredException(ElementException cause) {
		super(cause.getSource(), cause.getMessage(), cause);
	}
}
