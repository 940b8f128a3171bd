package LorbeVel;

/**
 * Unchecked wrapper for a checked fault (crypto, protocol or I/O) that has to cross an interface
 * that cannot declare it.
 */
public class RuntimeCryptoException extends RuntimeException {
    public RuntimeCryptoException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public RuntimeCryptoException(String message) {
        super(message);
    }
}
