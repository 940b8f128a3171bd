package LorbeVel;

/**
 * Packet tag 4. Version 3 carries a key id; version 6 carries a salt and a 32-byte fingerprint.
 */
public class OnePassSignaturePacket extends PgpPacket
{
    private int version;
    private int signatureType;
    private int publicKeyAlgorithm;
    private int hashAlgorithm;
    private TextBuffer3 keyId;
    private TextBuffer4 salt;
    private TextBuffer3 fingerprint;
    private boolean nested;
    
    public OnePassSignaturePacket() {
        this.keyId = new TextBuffer3();
        this.salt = new TextBuffer4();
        this.fingerprint = new TextBuffer3();
        // The defaults are version 3, with algorithm codes 1 and 2 and signature type 0.
        this.setTag(4);
        this.version = 3;
        this.signatureType = 0;
        this.publicKeyAlgorithm = 1;
        this.hashAlgorithm = 2;
        this.nested = false;
    }
    
    public int getVersion() {
        this.ensureParsed();
        return this.version;
    }
    
    /**
     * Each setter marks the packet changed only when the value actually differs, so unchanged
     * packets keep their parsed encoding.
     */
    public void setVersion(final int version) {
        if (this.version != version) {
            this.version = version;
            this.markChanged();
        }
    }
    
    public int getSignatureType() {
        this.ensureParsed();
        return this.signatureType;
    }
    
    public void setSignatureType(final int signatureType) {
        if (this.signatureType != signatureType) {
            this.signatureType = signatureType;
            this.markChanged();
        }
    }
    
    public int getPublicKeyAlgorithm() {
        this.ensureParsed();
        return this.publicKeyAlgorithm;
    }
    
    public void setPublicKeyAlgorithm(final int publicKeyAlgorithm) {
        if (this.publicKeyAlgorithm != publicKeyAlgorithm) {
            this.publicKeyAlgorithm = publicKeyAlgorithm;
            this.markChanged();
        }
    }
    
    public int getHashAlgorithm() {
        this.ensureParsed();
        return this.hashAlgorithm;
    }
    
    public void setHashAlgorithm(final int hashAlgorithm) {
        if (this.hashAlgorithm != hashAlgorithm) {
            this.hashAlgorithm = hashAlgorithm;
            this.markChanged();
        }
    }
    
    public byte[] getKeyId() {
        this.ensureParsed();
        return this.keyId.getBytes();
    }
    
    public void setKeyId(final byte[] data, final int n) {
        if (!this.keyId.contentEquals(data, n)) {
            this.keyId.set(data, n);
            this.markChanged();
        }
    }
    
    public void setFingerprint(final byte[] data, final int n) {
        if (!this.fingerprint.contentEquals(data, n)) {
            this.fingerprint.set(data, n);
            this.markChanged();
        }
    }
    
    public byte[] getSalt() {
        this.ensureParsed();
        return this.salt.getBytes();
    }
    
    public void setSalt(final byte[] data, final int n) {
        if (!this.salt.contentEquals(data, n)) {
            this.salt.set(data, n);
            this.markChanged();
        }
    }
    
    public boolean isNested() {
        this.ensureParsed();
        return this.nested;
    }
    
    public void setNested(final boolean nested) {
        if (this.nested != nested) {
            this.nested = nested;
            this.markChanged();
        }
    }
    
    @Override
    protected void encodeBody(final TextBuffer3 textBuffer3) throws SshException {
        // The order is version, type, hash, public-key algorithm; decodeBody reads the same order
        // back.
        this.writeValue(textBuffer3, this.version, 1);
        this.writeValue(textBuffer3, this.signatureType, 1);
        this.writeValue(textBuffer3, this.hashAlgorithm, 1);
        this.writeValue(textBuffer3, this.publicKeyAlgorithm, 1);
        if (this.version == 3) {
            // Version 3 needs a key id already set, or encoding fails with code 114.
            if (this.keyId.length() <= 0) {
                throw new SshException(114, PgpUtil.errorText(114));
            }
            this.writeBytes(textBuffer3, this.keyId.getBytes(), this.keyId.length());
        }
        else {
            // A salt of the wrong length for the hash is replaced with fresh random bytes before
            // writing, so any salt that was set can be discarded.
            final int saltLength = PgpUtil.saltLength(this.hashAlgorithm);
            if (this.salt.length() != saltLength) {
                this.salt.clear();
                PgpUtil.fillRandom(this.salt, saltLength);
            }
            this.writeValue(textBuffer3, saltLength, 1);
            textBuffer3.append(this.salt.getBytes(), saltLength);
            if (this.fingerprint.length() != 32) {
                throw new SshException(114, PgpUtil.errorText(114));
            }
            textBuffer3.append(this.fingerprint.getBytes(), this.fingerprint.length());
        }
        // The nested flag goes on the wire inverted: nested is written as 0.
        this.writeValue(textBuffer3, this.nested ? 0 : 1, 1);
    }
    
    @Override
    protected void decodeBody() throws SshException {
        this.version = this.readValue(1);
        // Only versions 3 and 6 are accepted.
        if (this.version != 3 && this.version != 6) {
            throw new SshException(108, "Unsupport version of One-Pass Signature Packet.");
        }
        this.signatureType = this.readValue(1);
        this.hashAlgorithm = this.readValue(1);
        this.publicKeyAlgorithm = this.readValue(1);
        if (this.version == 6) {
            final int saltLength = this.readValue(1);
            // A version 6 packet is rejected when its declared salt length differs from the length
            // the hash algorithm requires.
            if (PgpUtil.saltLength(this.hashAlgorithm) != saltLength) {
                throw new SshException(105, "Invalid packet. The salt size MUST match the value defined for the hash algorithm.");
            }
            this.salt.clear();
            this.readBytes(this.salt, saltLength);
            this.fingerprint.clear();
            this.readBytes(this.fingerprint, 32);
        }
        else {
            this.keyId.clear();
            // For version 3, the key id is 8 bytes, and the final flag byte is read after it.
            this.readBytes(this.keyId, 8);
        }
        this.nested = (this.readValue(1) == 0);
    }
    
    @Override
    public String toString() {
        super.toString();
        this.description.append("\r\n\tVersion: ");
        this.description.append(this.getVersion());
        this.description.append("\r\n\tSignature Type: ");
        this.description.append(this.getSignatureType());
        this.description.append(", ");
        this.description.append(PgpUtil.signatureTypeName(this.getSignatureType()));
        this.description.append("\r\n\tHash Algorithm: ");
        this.description.append(PgpUtil.hashAlgorithmName(this.getHashAlgorithm()));
        this.description.append("\r\n\tPublic-key Algorithm: ");
        this.description.append(PgpUtil.publicKeyAlgorithmName(this.getPublicKeyAlgorithm()));
        if (this.version == 3) {
            this.description.append("\r\n\tKeyId: ");
            // Only the first 8 bytes of the key id are printed.
            PgpUtil.appendHex(this.getKeyId(), 8, this.description);
        }
        else {
            this.description.append("\r\n\tSalt: ");
            PgpUtil.appendHex(this.salt.getBytes(), this.salt.length(), this.description);
            this.description.append("\r\n\tFingerprint: ");
            PgpUtil.appendHex(this.fingerprint.getBytes(), this.fingerprint.length(), this.description);
        }
        this.description.append("\r\n\tNested: ");
        this.description.append(this.isNested() ? "True" : "False");
        return this.description.getText();
    }
    
    /**
     * The argument is a hash algorithm id; the salt length comes from it.
     */
    public static byte[] randomSalt(final int hashAlgorithm) {
        return CryptoUtil.randomBytes(PgpUtil.saltLength(hashAlgorithm));
    }
}
