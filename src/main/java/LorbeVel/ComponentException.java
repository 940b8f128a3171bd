package LorbeVel;

/**
 * The error of a component (a connection or server object) with its numeric error code, e.g. 604
 * for an invalid value or 202 for an invalid setting.
 */
public class ComponentException extends CodedException {
	public ComponentException(int code, String message) {
		super(code, message);
	}
}
