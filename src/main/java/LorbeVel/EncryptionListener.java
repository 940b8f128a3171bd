package LorbeVel;

/**
 * Told of the errors an encryption component reports (see EncryptionConfig).
 */
public interface EncryptionListener extends ErrorCallback {
}
