package LorbeVel;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The encryption settings of an RNIF message (RnifSettings): on/off, the key file with its alias
 * and password, the sender's credentials and the compression level.
 */
class PayloadEncryptor {
    private boolean enabled;
    private byte[] keyData;
    private String keyAlias;
    private String keyPassword;
    private String senderCredentials;
    private int level;

    PayloadEncryptor(Object config) {
        reset();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Reads the key file; a missing file is an error only when required. */
    public void load(String file, boolean required) throws SshException {
        try {
            keyData = Files.readAllBytes(Paths.get(file));
        } catch (Exception e) {
            if (required) {
                throw new SshException(e, "Unable to read key file " + file + ".");
            }
        }
    }

    public void setKeyAlias(String alias) {
        keyAlias = alias;
    }

    public void setKeyPassword(String password) {
        keyPassword = password;
    }

    public void setSenderCredentials(String credentials) {
        senderCredentials = credentials;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void reset() {
        enabled = false;
        keyData = null;
        keyAlias = "";
        keyPassword = "";
        senderCredentials = "";
        level = 0;
    }
}
