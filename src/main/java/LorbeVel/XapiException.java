package LorbeVel;

/**
 * An ODataException raised by script functions and engine setup.
 */
public class XapiException extends ODataException {
    public XapiException(String errorCode, String message) {
        super(errorCode, message);
    }
}
