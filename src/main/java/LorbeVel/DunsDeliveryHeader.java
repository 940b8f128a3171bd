package LorbeVel;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The delivery and signing settings of an RNIF message (RnifSettings): sender and receiver
 * credentials (DUNS), the sender type, the message subject and correlation id, signing on/off and
 * the decryption key and certificate files.
 */
class DunsDeliveryHeader {
    private boolean enabled;
    private boolean signingEnabled;
    private byte[] keyData;
    private String senderCredentials;
    private String receiverCredentials;
    private String decryptKeyPassword;
    private String senderTypeCode;
    private String decryptCertFile;
    private String messageSubject;
    private String correlationId;

    DunsDeliveryHeader(Object config) {
        reset();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Reads the decryption key file; a missing file is an error only when required. */
    public void load(String file, boolean required) throws SshException {
        try {
            keyData = Files.readAllBytes(Paths.get(file));
        } catch (Exception e) {
            if (required) {
                throw new SshException(e, "Unable to read key file " + file + ".");
            }
        }
    }

    public void setSenderCredentials(String value) {
        senderCredentials = value;
    }

    public void setReceiverCredentials(String value) {
        receiverCredentials = value;
    }

    public void setDecryptKeyPassword(String value) {
        decryptKeyPassword = value;
    }

    public void setSenderTypeCode(String value) {
        senderTypeCode = value;
    }

    public void setDecryptCertFile(String value) {
        decryptCertFile = value;
    }

    public void setMessageSubject(String value) {
        messageSubject = value;
    }

    public void setSigningEnabled(boolean value) {
        signingEnabled = value;
    }

    public void setCorrelationId(String value) {
        correlationId = value;
    }

    public void reset() {
        enabled = false;
        signingEnabled = false;
        keyData = null;
        senderCredentials = "";
        receiverCredentials = "";
        decryptKeyPassword = "";
        senderTypeCode = "";
        decryptCertFile = "";
        messageSubject = "";
        correlationId = "";
    }
}
