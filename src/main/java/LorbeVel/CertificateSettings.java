package LorbeVel;

import java.util.Vector;

/**
 * The certificates of an RNIF message (RnifSettings): signing certificates, the private key and
 * encryption certificates, their password, the hash algorithm and whether they are validated.
 */
class CertificateSettings {
    private boolean enabled;
    private boolean validate;
    private String hashAlgorithm;
    private String certPassword;
    private Certificate2 privateKeyCertificate;
    private Certificate2 encryptionCertificate;
    private final Vector certificates = new Vector();

    CertificateSettings(Object listener, Object config) {
        reset();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setHashAlgorithm(String algorithm) {
        hashAlgorithm = algorithm;
    }

    /** The name of the private key certificate, "" when none is set. */
    public String getCertAlias() {
        return privateKeyCertificate == null ? "" : privateKeyCertificate.getFriendlyName();
    }

    /** With validation on, every certificate set must be within its validity period. */
    public boolean isCertificateValid() {
        if (!validate) {
            return true;
        }
        for (Object c : certificates) {
            if (!((Certificate2) c).isValid()) {
                return false;
            }
        }
        return (privateKeyCertificate == null || privateKeyCertificate.isValid())
                && (encryptionCertificate == null || encryptionCertificate.isValid());
    }

    public void setCertValidation(boolean validate) {
        this.validate = validate;
    }

    public void setCertPassword(String password) {
        certPassword = password;
    }

    /** The signing certificates (Certificate2). */
    public Vector getCertificates() {
        return certificates;
    }

    public void setPrivateKeyCertificate(Certificate2 cert) {
        privateKeyCertificate = cert;
    }

    public void setEncryptionCertificate(Certificate2 cert) {
        encryptionCertificate = cert;
    }

    public void reset() {
        enabled = false;
        validate = true;
        hashAlgorithm = "sha-256";
        certPassword = "";
        privateKeyCertificate = null;
        encryptionCertificate = null;
        certificates.clear();
    }
}
