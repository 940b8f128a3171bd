package LorbeVel;

import java.security.PrivateKey;

/**
 * Loads a certificate and its private key from a certificate store (store type, path or data,
 * password, subject, as Certificate2 takes them) and gives the private key as PKCS #8 PEM text.
 */
class CertificateLoader {
    private Certificate2 certificate;

    void loadKey(int storeType, String store, String password, String subject) {
        certificate = new Certificate2(storeType, store, password, subject);
        if (certificate.getPrivateKey() == null)
            throw new SshException(205, "The certificate '" + subject + "' has no private key.");
    }

    /** The extra settings ("UseInternalSecurityAPI=true") change nothing here: keys are read on the JDK. */
    void loadKey(int storeType, String store, String password, String subject, String settings) {
        loadKey(storeType, store, password, subject);
    }

    String getPem() {
        PrivateKey key = certificate.getPrivateKey();
        return StringUtil.toPem(key.getEncoded(), "PRIVATE KEY");
    }
}
