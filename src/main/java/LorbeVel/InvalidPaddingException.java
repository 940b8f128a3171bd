package LorbeVel;


/**
 * Decrypted data whose padding, length or integrity check is wrong: a kind of invalid input.
 */
public class InvalidPaddingException extends InvalidInputException {
    public InvalidPaddingException(String message) {
        super(message);
    }
}
