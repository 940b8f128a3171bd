package LorbeVel;

import java.security.KeyFactory;

/**
 * The crypto provider of the running platform, as the SSH code asks it which key types it
 * implements.
 */
class CryptoWrapper {

    private static final CryptoWrapper instance = new CryptoWrapper();

    static CryptoWrapper getInstance() {
        return instance;
    }

    /**
     * Whether the platform implements the key type: "RSA", "DSA", "ECDSA" (elliptic curve keys)
     * or "EdDSA".
     */
    boolean hasImplementation(String keyType) {
        String name = keyType.equalsIgnoreCase("ECDSA") ? "EC" : keyType;
        try {
            KeyFactory.getInstance(name);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
