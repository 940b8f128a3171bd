package LorbeVel;

import java.util.Vector;

/**
 * Holds a PGP public and/or secret key loaded from a keyring and selected by user id; most getters
 * return defaults when neither key is present.
 */
public class PgpKeyHolder extends BaseAttribute {

    private PgpKeyData publicKey;
    private PgpKeyData secretKey;
    private PgpKeyring keyring;
    private TextBuffer3 passphrase = new TextBuffer3();
    private AbstractEventSink callback;
    private AbstractEventHandler signer;
    private TextBuffer3 keyIdBuffer = new TextBuffer3();
    private TextBuffer3 outputBuffer = new TextBuffer3();
    private TextBuffer3 userIdBuffer = new TextBuffer3();
    private int keyState;

	public PgpKeyHolder() {
        this.publicKey = null;
        this.secretKey = null;
        this.keyring = null;
        this.callback = null;
        this.signer = null;
        this.keyState = 0;
    }

    public PgpKeyHolder(String path) {
        this(path, "*");
    }

    /**
     * Loads the keyring file and copies the key matching userId; throws when no key matches.
     */
    public PgpKeyHolder(String file, String userId) {
        importKeyring(file, null, null, userId);
    }

    public PgpKeyHolder(byte[] publicPayload, byte[] secretPayload, String userId) {
        // A null payload is passed with length 0, so either keyring part may be omitted.
        importKeyringBytes(publicPayload, publicPayload == null ? 0 : publicPayload.length, secretPayload, secretPayload == null ? 0 : secretPayload.length, userId);
    }

    public void importKeyring(String file, String fingerprint, String authority, String userId) {
        keyIdBuffer.setText(userId);
        createKeyring();
        loadKeyringFile(file, fingerprint, authority);
        PgpKeyHolder holder = lookupKey(userId);
        if (holder == null) {
            throw new SshException(114, PgpUtil.errorText(114));
        }
        copyFrom(holder);
    }

    public void importKeyringBytes(byte[] publicPayload, int publicLength, byte[] secretPayload, int secretLength, String userId) {
        keyIdBuffer.setText(userId);
        createKeyring();
        loadKeyringBytes(publicPayload, publicLength, secretPayload, secretLength);
        PgpKeyHolder holder = lookupKey(userId);
        if (holder == null) {
            throw new SshException(114, PgpUtil.errorText(114));
        }
        copyFrom(holder);
    }

    public String getKeyId() {
        return keyIdBuffer.getText();
    }

    public Vector getKeyList() {
        // Prefers the secret key when present, otherwise the public key.
        return isEmpty() ? new Vector() : selectKey(true).getKeyList();
    }

    public void writePublicKey(TextBuffer3 output) {
        if (!isEmpty()) {
            selectKey(true).encodeTo(output);
        }
    }

    public void writeKeyWithSignature(TextBuffer3 output) {
        if (isEmpty()) {
            return;
        }
        TextBuffer3 line = new TextBuffer3();
        PgpKeyData pgpKeyData = selectKey(true);
        boolean encodeSign = true;
        pgpKeyData.exportTo(line, encodeSign);
        line.append(pgpKeyData.getKeyFlags());
        output.appendPrefix(line.getText(), line.length());
    }

    public String getFingerprint() {
        // Returns the passphrase text set through setPassphrase.
        return passphrase.getText();
    }

    public void setPassphrase(String name) {
        passphrase.setText(name);
    }

    public String getUserIdString() {
        return isEmpty() ? "" : selectKey(true).getUserIdString();
    }

    public int getAlgorithm() {
        return isEmpty() ? 0 : selectKey(true).getAlgorithm();
    }

    public boolean hasSecretKey() {
        return getSecretKey() != null;
    }

    public boolean hasPublicKey() {
        return publicKey != null;
    }

    public int getKeyFlags() {
        // An empty holder reports flags 4 rather than 0.
        return isEmpty() ? 4 : selectKey(true).getKeyFlags();
    }

    public int getKeyBits() {
        return isEmpty() ? 0 : selectKey(true).getKeyBits(false);
    }

    public int getSubkeyCount() {
        // selectKey(false) prefers the public key over the secret key, unlike the getters that
        // pass true.
        return isEmpty() ? 0 : selectKey(false).getSubkeyCount();
    }

    public void writeUserIds(TextBuffer3 output) {
        if (!isEmpty()) {
            selectKey(true).writeUserIds(output);
        }
    }

    public void setKeyIdentity(String emailAddress) {
        setUserIdInternal(emailAddress);
    }

    public void writeSignatures(TextBuffer3 output) {
        // Unlike most writers, this does not check isEmpty, so an empty holder throws the "No
        // PGPKey." exception.
        selectKey(true).writeSignatures(output);
    }

    public void writeSubkeys(TextBuffer3 output) {
        selectKey(true).writeSubkeys(output);
    }

    public void writePrimaryKey(TextBuffer3 output) {
        selectKey(true).writePrimaryKey(output);
    }

    public void writeUserAttributes(TextBuffer3 output) {
        selectKey(true).writeUserAttributes(output);
    }

    public String exportKey() {
        TextBuffer3 line = new TextBuffer3();
        writeKeyInfo(line);
        return line.getText();
    }

    public void writeKeyInfo(TextBuffer3 output) {
        if (!isEmpty()) {
            selectKey(false).writeKeyInfo(output);
        }
    }

    public int getKeyCount() {
        return isEmpty() ? 0 : selectKey(false).getKeyCount();
    }

    public String exportPublicKey() {
        TextBuffer3 line = new TextBuffer3();
        writeExportedKey(line);
        return line.getText();
    }

    public void writeExportedKey(TextBuffer3 output) {
        if (!isEmpty()) {
            selectKey(false).writeExportedKey(output);
        }
    }

    public boolean isEmpty() {
        // getSecretKey may trigger lazy loading of the secret key, so this check can change
        // keyState.
        return getSecretKey() == null && publicKey == null;
    }

    public void signData(byte signatureType, OnePassSignaturePacket packet, int method, TextBuffer4 message) {
        // Locks both keys before each operation, so any earlier unlock does not carry over.
        clearSecrets();
        if (!hasSecretKey()) {
            throw new SshException(114, "The secret key is not available in the current key.");
        }
        // The secret key is opened with the holder's passphrase (or the signer's), as for encryption.
        unlockSecretKey(new TextBuffer3());
        // Only method 99 restricts the operation to this holder's key id; every other method uses
        // the wildcard "*".
        String keyId = getKeyIdFilter(method);
        getSecretKey().sign(signatureType, packet, keyId, method, message);
    }

    public void encryptMessage(CryptoUtil crypto, byte symmetricId, TextBuffer4 message, InputSource input, int method, boolean usePgpPacket) {
        clearSecrets();
        if (crypto == null) {
            return;
        }
        if (!hasSecretKey()) {
            throw new SshException(114, "The secret key is not available in the current key.");
        }
        TextBuffer3 satHelper = new TextBuffer3();
        // Unlocking writes the passphrase into the buffer and onto the secret key before
        // encryption uses it.
        unlockSecretKey(satHelper);
        String passphrase = satHelper.getText();
        String keyId = getKeyIdFilter(method);
        getSecretKey().encrypt(crypto, symmetricId, message, passphrase, input, keyId, method, usePgpPacket);
    }

    public boolean verifySignature(InputSource input, String additionalData, CryptoUtil crypto) {
        clearSecrets();
        if (input == null || crypto == null) {
            return false;
        }
        if (!hasPublicKey() && !hasSecretKey()) {
            throw new SshException(114, "The public key is not available in the current key.");
        }
        // Derives the public key from the secret key when only the secret key is loaded.
        return ensurePublicKey().verify(input, additionalData, crypto);
    }

    /** The key's preferred symmetric algorithms (subpacket 11 octets); nothing for an empty holder. */
    public void getPreferredSymmetricAlgorithms(TextBuffer3 out) {
        if (!isEmpty()) {
            selectKey(false).getPreferredAlgorithms(11, out);
        }
    }

    public void getPreferredAeadAlgorithms(TextBuffer3 out) {
        if (!isEmpty()) {
            selectKey(false).getPreferredAlgorithms(39, out);
        }
    }

    public void getPreferredHashAlgorithms(TextBuffer3 out) {
        if (!isEmpty()) {
            selectKey(false).getPreferredAlgorithms(21, out);
        }
    }

    public void getPreferredCompressionAlgorithms(TextBuffer3 out) {
        if (!isEmpty()) {
            selectKey(false).getPreferredAlgorithms(22, out);
        }
    }

    public String getRevoker() {
        return isEmpty() ? "" : selectKey(false).getRevoker();
    }

    public int getRevocationCode() {
        return isEmpty() ? 0 : selectKey(false).getRevocationCode();
    }

    public String getRevocationReason() {
        return isEmpty() ? "" : selectKey(false).getRevocationReason();
    }

    PgpKeyHolder findKeyById(String domain) {
        if (keyring == null) {
            return null;
        }
        return lookupKey(domain);
    }

    void signKey(KeyPacket packet) {
        clearSecrets();
        if (packet == null) {
            return;
        }
        if (!hasSecretKey()) {
            throw new SshException(114, "The secret key is not available in the current key.");
        }
        TextBuffer3 passphrase = new TextBuffer3();
        unlockSecretKey(passphrase);
        getSecretKey().signKey(packet, passphrase.getText());
    }

    void addEncryptedSession(KeyPacket keyPacket, int method, int symmetricId) {
        clearSecrets();
        if (keyPacket == null) {
            return;
        }
        if (!hasPublicKey() && !hasSecretKey()) {
            throw new SshException(114, "The public key is not available in the current key.");
        }
        ensurePublicKey().addSession(keyPacket, getKeyIdFilter(method), method, symmetricId);
    }

    /**
     * With a signer, the signer sees the key details and may replace the passphrase in
     * password[0]; without one the stored passphrase is used directly.
     */
    void unlockSecretKey(TextBuffer3 passwordBuffer) throws SshException {
        clearSecrets();
        if (signer != null) {
        	passwordBuffer.setText(getFingerprint());
            String[] password = new String[] {
                passwordBuffer.getText()
            };
            TextBuffer3 userIdBuffer = new TextBuffer3();
            TextBuffer3 signatureBuffer = new TextBuffer3();
            TextBuffer3 publicKeyBuffer = new TextBuffer3();
            writePublicKey(publicKeyBuffer);
            writeUserIds(userIdBuffer);
            writeKeyWithSignature(signatureBuffer);
            signatureBuffer.append(getKeyFlags());
            // the signer may replace the passphrase in password[0]
            signer.handleEvent(userIdBuffer.getText(), signatureBuffer.getText(), publicKeyBuffer.getText(), password);
            // Whatever the signer left in password[0], possibly unchanged, becomes the secret
            // key's passphrase.
            getSecretKey().setPassphrase(password[0]);
            passwordBuffer.setText(password[0]);
        } else {
            getSecretKey().setPassphrase(getFingerprint());
            passwordBuffer.setText(getFingerprint());
        }
    }

    PgpKeyData ensurePublicKey() {
        // Caches the extracted public key, so later calls reuse it instead of extracting again.
        if (publicKey == null && hasSecretKey()) {
            publicKey = new PgpKeyData();
            getSecretKey().extractPublicKey(publicKey);
        }
        return publicKey;
    }

    void setPublicKey(PgpKeyData k) {
        publicKey = k;
    }

    /**
     * A non-empty user id sets keyState 1, marking the secret key as pending a lazy load; empty
     * resets it to 0.
     */
    void setUserId(String value) {
        userIdBuffer.setText(value);
        if (userIdBuffer.length() > 0) {
            keyState = 1;
        } else {
            keyState = 0;
        }
    }

    PgpKeyData getSecretKey() {
        loadSecretKeyLazy();
        return secretKey;
    }

    void setSecretKey(PgpKeyData k) {
        secretKey = k;
    }

    void setCallback(AbstractEventSink sink) {
        callback = sink;
    }

    void setSigner(AbstractEventHandler handler) {
        signer = handler;
    }

    boolean containsKeyId(String domain) {
        // Reads the fields directly, so no lazy secret key load is triggered here.
        if (secretKey != null && secretKey.containsKeyId(domain)) {
            return true;
        }
        if (publicKey != null && publicKey.containsKeyId(domain)) {
            return true;
        }
        return false;
    }

    boolean containsUserId(String container) {
        if (secretKey != null && secretKey.containsUserId(container)) {
            return true;
        }
        if (publicKey != null && publicKey.containsUserId(container)) {
            return true;
        }
        return false;
    }

    /**
     * With requireSecret the secret key wins; otherwise the public key is preferred and the secret
     * key is a fallback. Throws when neither exists.
     */
    private PgpKeyData selectKey(boolean requireSecret) throws SshException {
        PgpKeyData candidate = null;
        if (requireSecret && secretKey != null) {
            candidate = secretKey;
        } else if (publicKey != null) {
            candidate = publicKey;
        } else if (secretKey != null) {
            candidate = secretKey;
        }
        if (candidate == null) {
            throw new SshException(508, "No PGPKey.");
        }
        return candidate;
    }

    private String getKeyIdFilter(int method) {
        if (method != 99) {
            return "*";
        }
        return getKeyId();
    }

    private void copyFrom(PgpKeyHolder holder) {
        setSecretKey(holder.secretKey);
        setPublicKey(holder.publicKey);
        keyState = holder.keyState;
        // Replaces any user id already in this holder with the copied one.
        userIdBuffer.copyFrom(holder.userIdBuffer);
    }

    private void clearSecrets() {
        if (publicKey != null) {
            publicKey.lock();
        }
        if (secretKey != null) {
            secretKey.lock();
        }
    }

    /**
     * A callback takes the value instead of a keyring lookup; with neither set, the call does
     * nothing.
     */
    private void setUserIdInternal(String value) {
        if (callback != null) {
            callback.onMessage(value);
        } else if (keyring != null) {
            keyIdBuffer.setText(value);
            PgpKeyHolder holder = lookupKey(value);
            if (holder == null) {
                throw new SshException(114, PgpUtil.errorText(114));
            }
            copyFrom(holder);
        }
    }

    /**
     * Runs only in state 1. Outcome states: 2 loaded, 4 unlock returned non-empty text, 8 failed;
     * none retries, since only state 1 loads.
     */
    private void loadSecretKeyLazy() {
        if (keyState != 1) {
            return;
        }
        TextBuffer3 passphrase = new TextBuffer3();
        try {
            // Assumes publicKey is set whenever keyState is 1; a null publicKey here throws.
            publicKey.unlock(userIdBuffer.getText(), passphrase);
            if (Messages.isEmpty(passphrase.getText())) {
                secretKey = new PgpKeyData();
                secretKey.loadSecret(publicKey, passphrase.getText(), userIdBuffer.getText());
                keyState = 2;
            } else {
                keyState = 4;
            }
        } catch (SshException e) {
            if (callback != null) {
                TextBuffer3 message = new TextBuffer3();
                message.setText("Failed to load GPG2 private key \"");
                message.append(passphrase.getText());
                message.append("\". Error: ");
                message.append(SshException.messageOf(e));
                // Errors are reported only through the callback; without one the failure is
                // recorded only as state 8.
                callback.onError(117, message.getText());
            }
            keyState = 8;
        }
    }

    void createKeyring() {
        keyring = new PgpKeyring();
        keyring.setCallback(callback);
    }

    void loadKeyringFile(String primary, String keyName, String fingerprint) {
        if (keyring == null) {
            throw new SshException(508, "keyring is null.");
        }
        keyring.loadFile(primary, keyName, fingerprint);
    }

    void loadKeyringBytes(byte[] publicPayload, int publicLength, byte[] secretPayload, int secretLength) {
        if (keyring == null) {
            throw new SshException(508, "keyring is null.");
        }
        keyring.loadBytes(publicPayload, publicLength, secretPayload, secretLength);
    }

    PgpKeyHolder lookupKey(String userId) {
        if (keyring == null) {
            throw new SshException(508, "keyring is null.");
        }
        return keyring.lookup(userId);
    }

    @Override
    public String toString() {
        return describe(true, true, true);
    }

    /**
     * Reuses one shared output buffer, so concurrent calls or a held result from a previous call
     * can interfere.
     */
    public String describe(boolean paginate, boolean showPublicKey, boolean showSecretKey) {
        outputBuffer.clear();
        outputBuffer.append("[KeyId: ");
        // A holder with no key writes nothing between the brackets.
        writeKeyWithSignature(outputBuffer);
        outputBuffer.append("]\r\n");
        if (showSecretKey) {
			if (secretKey != null) {
				outputBuffer.append(">Secret Key:\r\n");
				Vector unlinedOutput = new Vector();
				PgpKeyData.describeInto(secretKey, false, unlinedOutput);
				PgpPacket.appendDescription(outputBuffer, unlinedOutput, paginate);
			} else {
				outputBuffer.append(">No Secret Key\r\n");
			}
		}
        if (showPublicKey) {
			if (publicKey != null && showPublicKey) {
				outputBuffer.append(">Public Key:\r\n");
				Vector unlinedOutput = new Vector();
				PgpKeyData.describeInto(publicKey, false, unlinedOutput);
				PgpPacket.appendDescription(outputBuffer, unlinedOutput, paginate);
			} else {
				outputBuffer.append(">No Public Key\r\n");
			}
		}
        return outputBuffer.getText();
    }
}
