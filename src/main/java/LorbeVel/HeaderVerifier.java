package LorbeVel;

/**
 * The verification settings of a TransactionLogger: the keys that check the signed headers of a
 * message, whether headers and PGP parameters are checked, and the log level.
 */
class HeaderVerifier {
    private byte[] pgpKey = new byte[0];
    private byte[] verifierKey = new byte[0];
    private int logLevel;
    private boolean verifyHeaders;
    private boolean validatePgpParams;

    /**
     * @param owner the logger the settings belong to
     * @param node  the object the logger was made for
     */
    HeaderVerifier(Object owner, Object node) {
    }

    /** Stores a copy of the PGP key; null is kept as empty. */
    public void setPgpKey(byte[] key) {
        this.pgpKey = key == null ? new byte[0] : key.clone();
    }

    /** Stores a copy of the key that verifies the headers; null is kept as empty. */
    public void setVerifierKey(byte[] key) {
        this.verifierKey = key == null ? new byte[0] : key.clone();
    }

    public int getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(int level) {
        this.logLevel = level;
    }

    public boolean isVerifyHeaders() {
        return verifyHeaders;
    }

    public void setVerifyHeaders(boolean value) {
        this.verifyHeaders = value;
    }

    public boolean isValidatePgpParams() {
        return validatePgpParams;
    }

    public void setValidatePgpParams(boolean value) {
        this.validatePgpParams = value;
    }
}
