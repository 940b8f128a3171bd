package LorbeVel;

import java.security.GeneralSecurityException;

/**
 * Input a crypto operation cannot work on, such as a key, IV or data block of the wrong size.
 */
public class InvalidInputException extends GeneralSecurityException {
    public InvalidInputException(String message) {
        super(message);
    }
}
