package LorbeVel;

import java.security.GeneralSecurityException;

/**
 * Decrypted data whose padding, length or integrity check is wrong.
 */
public class InvalidPaddingException extends GeneralSecurityException {
    public InvalidPaddingException(String message) {
        super(message);
    }
}
