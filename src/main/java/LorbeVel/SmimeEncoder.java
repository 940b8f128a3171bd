package LorbeVel;

import java.io.InputStream;
import java.util.Vector;

/**
 * Builds the layered S/MIME input stream: optional transfer decoding, then compress, sign,
 * compress, encrypt, each stage wrapping the previous one and replacing the headers.
 */
class SmimeEncoder extends MimeBase {
    private boolean includeCerts = false;
    private boolean compressEnabled = false;
    private boolean detachedSignature = true;
    private boolean encryptEnabled = false;
    private boolean useOaep = false;
    private boolean signingTime = true;
    private boolean signedAttrs = true;
    private boolean contentTypeAttr = false;
    private boolean signing = false;
    private boolean compressAfterSign = false;
    private boolean sendCertificates = true;
    private boolean decodeTransfer = false;
    private boolean includeSignerInfo = false;
    private String oaepHash = "sha256";
    private String oaepLabel = "";
    private String mgfParam = "";
    private String dataOid = "1.2.840.113549.1.7.1";
    private String signatureOid = "";
    private boolean streaming = false;
    private String headers = "";
    private String cipherName = "";
    private int keySize = 0;
    private String digestName = "";
    private Vector recipients = new Vector();
    private Vector signers = new Vector();
    private int sigVersion = 0;
    private int encryptVersion = 0;
    private int versionFlag = 0;
    private MdnDigestInputStream mimeStream = null;
    private MessageLogger logger = null;

    SmimeEncoder(Object config) {
        super(config);
    }

    /**
     * Restores the field defaults, except decodeTransfer, dataOid, signatureOid and the version
     * fields, which keep their values across resets.
     */
    public void resetState() {
        this.includeCerts = false;
        this.compressEnabled = false;
        this.detachedSignature = true;
        this.encryptEnabled = false;
        this.useOaep = false;
        this.signingTime = true;
        this.signedAttrs = true;
        this.contentTypeAttr = false;
        this.signing = false;
        this.compressAfterSign = false;
        this.sendCertificates = true;
        this.includeSignerInfo = false;
        this.oaepHash = "sha256";
        this.oaepLabel = "";
        this.mgfParam = "";
        this.streaming = false;
        this.headers = "";
        this.cipherName = "";
        this.keySize = 0;
        this.digestName = "";
        // Recipients get a fresh Vector, so a list passed to setRecipients is not cleared, while
        // signers is cleared in place.
        this.recipients = new Vector();
        this.signers.clear();
        this.mimeStream = null;
        this.logger = null;
    }

    /**
     * Returns null until encodeStream has run; afterwards it reports the last MdnDigestInputStream
     * created, which is the post-compression one when compressAfterSign is set.
     */
    public byte[] getMimeBytes() {
        return this.mimeStream == null ? null : this.mimeStream.getDigestBytes();
    }

    public Vector getRecipients() {
        return this.recipients;
    }

    public void setRecipients(Vector recipients) {
        this.recipients = recipients;
    }

    /**
     * Slot 0 of signers holds the signer and slot 1 the counter-signer; slot 0 may be null if only
     * a counter-signer was set.
     */
    public Certificate2 getSigner() {
        return this.signers.size() > 0 ? (Certificate2)this.signers.get(0) : null;
    }

    /**
     * Pads signers with nulls so index 1 exists; a null argument is ignored rather than clearing
     * the slot.
     */
    public void setCounterSigner(Certificate2 counterSigner) {
        if (counterSigner != null) {
            while (this.signers.size() < 2) {
                this.signers.add(null);
            }
            this.signers.setElementAt(counterSigner, 1);
        }
    }

    /**
     * A null argument is ignored, so an existing signer cannot be removed here; use resetState.
     */
    public void setSigner(Certificate2 signer) {
        if (signer != null) {
            if (this.signers.size() == 0) {
                this.signers.add(signer);
            } else {
                this.signers.setElementAt(signer, 0);
            }
        }
    }

    public void setSigVersion(int version) {
        this.sigVersion = version;
    }

    public void setEncryptVersion(int version) {
        this.encryptVersion = version;
    }

    /**
     * AES and RC2 names get mode and key size appended, e.g. "AES" with keySize 192 gives
     * "AESCBC192".
     */
    public String getCipherName() {
        String name = CipherNames.toName(this.cipherName);
        if (!StringUtil.isNullOrEmpty(name) && (name.equalsIgnoreCase("AES") || name.equalsIgnoreCase("RC2"))) {
            name = name + "CBC" + this.keySize;
        }
        return name;
    }

    /**
     * Throws NullPointerException on null input. Unrecognized names leave keySize 0; after
     * conversion to an OID, RC2 and AES-128-CBC default back to 128 bits.
     */
    public void setCipher(String cipherName) {
        this.cipherName = StringUtil.normalize(cipherName.toUpperCase());

        // The three RC2 branches share one OID, so an OID input always lands on the 40-bit branch.
        if (this.cipherName.equals("RC2CBC40") || this.cipherName.equals("1.2.840.113549.3.2")) {
            this.keySize = 40;
        } else if (this.cipherName.equals("RC2CBC64") || this.cipherName.equals("1.2.840.113549.3.2")) {
            this.keySize = 64;
        } else if (this.cipherName.equals("RC2CBC128") || this.cipherName.equals("1.2.840.113549.3.2")) {
            this.keySize = 128;
        } else if (this.cipherName.equals("AESCBC128") || this.cipherName.equals("2.16.840.1.101.3.4.1.2")) {
            this.keySize = 128;
        } else if (this.cipherName.equals("AESCBC192") || this.cipherName.equals("2.16.840.1.101.3.4.1.22")) {
            this.keySize = 192;
        } else if (this.cipherName.equals("AESCBC256") || this.cipherName.equals("2.16.840.1.101.3.4.1.42")) {
            this.keySize = 256;
        } else if (!this.cipherName.equals("AESGCM") && !this.cipherName.equals("AESGCM128") && !this.cipherName.equals("2.16.840.1.101.3.4.1.6")) {
            if (this.cipherName.equals("AESGCM192") || this.cipherName.equals("2.16.840.1.101.3.4.1.26")) {
                this.keySize = 192;
            } else if (this.cipherName.equals("AESGCM256") || this.cipherName.equals("2.16.840.1.101.3.4.1.46")) {
                this.keySize = 256;
            } else {
                this.keySize = 0;
            }
        } else {
            this.keySize = 128;
        }

        this.cipherName = CipherNames.toOid(this.cipherName);
        if (this.cipherName.equals("1.2.840.113549.3.2") || this.cipherName.equals("2.16.840.1.101.3.4.1.2")) {
            if (this.keySize == 0) {
                this.keySize = 128;
            }
        }
    }

    public boolean isUseOaep() {
        return this.useOaep;
    }

    public void setUseOaep(boolean useOaep) {
        this.useOaep = useOaep;
    }

    public void setDecodeTransfer(boolean decodeTransfer) {
        this.decodeTransfer = decodeTransfer;
    }

    public void setOaepHash(String oaepHash) {
        this.oaepHash = oaepHash;
    }

    public void setOaepLabel(String oaepLabel) {
        this.oaepLabel = oaepLabel;
    }

    public void setMgfParam(String mgfParam) {
        this.mgfParam = mgfParam;
    }

    public void setIncludeCerts(boolean includeCerts) {
        this.includeCerts = includeCerts;
    }

    public void setDetachedSignature(boolean detachedSignature) {
        this.detachedSignature = detachedSignature;
    }

    public void setSigningTime(boolean signingTime) {
        this.signingTime = signingTime;
    }

    public void setSignedAttrs(boolean signedAttrs) {
        this.signedAttrs = signedAttrs;
    }

    public void setContentTypeAttr(boolean contentTypeAttr) {
        this.contentTypeAttr = contentTypeAttr;
    }

    public void setDigestName(String digestName) {
        this.digestName = digestName;
    }

    /**
     * Must be called after encodeStream, since mimeStream is null before that and this would
     * throw.
     */
    public void setIdentity(String p12Path, String password, String p12Type, String certPassword) {
        this.mimeStream.setVerificationData(p12Path, password, p12Type, certPassword);
    }

    public String getHeaders() {
        return this.headers;
    }

    public boolean isCompressAfterSign() {
        return this.compressAfterSign;
    }

    public void setCompressAfterSign(boolean compressAfterSign) {
        this.compressAfterSign = compressAfterSign;
    }

    public void setLogger(MessageLogger logger) {
        this.logger = logger;
    }

    public boolean isLoggingEnabled() {
        return this.logger == null ? false : this.logger.isEnabled();
    }

    public boolean isSendCertificates() {
        return this.sendCertificates;
    }

    public void setSendCertificates(boolean sendCertificates) {
        this.sendCertificates = sendCertificates;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    public boolean isStreaming() {
        return this.streaming;
    }

    public void setSignatureOid(String signatureOid) {
        this.signatureOid = signatureOid;
    }

    /**
     * digest 0 means use digestName; inputHeaders must be non-null when decodeTransfer is set,
     * since it is lowercased without a check.
     */
    public InputStream encodeStream(InputStream input, boolean encrypt, boolean compress, boolean sign, String inputHeaders, boolean base64Encode, int digest) {
        if (!StringUtil.isNullOrEmpty(inputHeaders)) {
            logAt(this.logger, 2, "Input headers: " + inputHeaders);
        }

        boolean doBase64 = base64Encode;
        this.encryptEnabled = encrypt;
        this.compressEnabled = compress;
        this.signing = sign;
        // digestId throws for an unknown or empty digestName, so signing without either a digest
        // id or a valid name fails here.
        if (sign && digest == 0) {
            digest = digestId(this.digestName);
        }

        InputStream current = input;
        if (this.isLoggingEnabled()) {
            current = new DebugInputStream(input, this.logger, ".input", inputHeaders);
        }

        if (this.decodeTransfer) {
            if (inputHeaders.toLowerCase().contains("content-transfer-encoding: base64")) {
                current = new Base64Stream((InputStream)current);
            } else if (inputHeaders.toLowerCase().contains("content-transfer-encoding: quoted-printable")) {
                current = new QuotedPrintableInputStream((InputStream)current);
            }
        }

        // The digest stream sits below compression and signing so the digest and captured bytes
        // cover the content after transfer decoding.
        this.mimeStream = new MdnDigestInputStream((InputStream)current, inputHeaders, digest);
        current = this.mimeStream;
        headers = "";
        // Compress-before-sign path: the signer reads the compressed part through a new digest
        // stream, so the signature covers the compressed entity.
        if (compress && this.compressAfterSign) {
            logAt(this.logger, 2, "Compression enabled");
            logAt(this.logger, 1, "Beginning compression");
            current = new CompressedContentStream((InputStream)current, headers, this.logger);
            boolean b64 = false;
            // Base64 is applied here only when this is the outermost layer; signing or encryption
            // encodes later instead.
            if (base64Encode && !sign && !encrypt) {
                b64 = true;
            }

            headers = "Content-Type: application/pkcs7-mime; smime-type=compressed-data; name=" + '"' + "smime.p7z" + '"' + "\r\n";
            headers = headers + "Content-Disposition: attachment; filename=smime.p7z" + "\r\n";
            headers = headers + "Content-Transfer-Encoding: " + (b64 ? "base64" : "binary") + "\r\n\r\n";
            if (b64) {
                current = new Base64Stream((InputStream)current);
            }

            if (this.isLoggingEnabled()) {
                current = new DebugInputStream((InputStream)current, this.logger, ".compress", headers);
            }

            this.mimeStream = new MdnDigestInputStream((InputStream)current, headers, digest);
        }

        if (sign) {
            String micalg = digestName(digest);
            String sigHeaders = "MIME-Version: 1.0\r\n";
            boolean signBase64 = false;
            // The signed output is base64 only when it is outermost: not encrypted, and not
            // followed by compress-after-sign compression.
            if (base64Encode && !encrypt && (!compress || this.compressAfterSign)) {
                signBase64 = true;
            }

            logAt(this.logger, 1, "Beginning signing");
            if (this.detachedSignature) {
                logAt(this.logger, 2, "Signature detached");
                String boundary = this.generateBoundary();
                logAt(this.logger, 2, "Generated boundary: " + boundary);
                current = new SignedDataStream(this.mimeStream, boundary, this.includeCerts, this.signingTime, this.signedAttrs, this.contentTypeAttr, digest, this.signers, this.sendCertificates, this.streaming, this.sigVersion);
                ((SignedDataStream)current).setContentType(this.dataOid);
                ((SignedDataStream)current).setDetached(this.versionFlag != 0);
                ((SignedDataStream)current).setCapabilities(this.signatureOid);
                ((SignedDataStream)current).setIncludeTimestamp(this.includeSignerInfo);
                // micalg comes from digestName and is empty for an unknown digest id.
                sigHeaders = sigHeaders + "Content-Type: multipart/signed; protocol=" + '"' + "application/pkcs7-signature" + '"' + "; micalg=" + micalg + "; boundary=" + '"' + boundary + '"' + "\r\n\r\n";
                headers = sigHeaders;
            } else {
                logAt(this.logger, 2, "Signature non-detached");
                current = new SignedDataStream2(this.mimeStream, this.signingTime, this.signedAttrs, this.contentTypeAttr, digest, this.signers, this.sendCertificates, this.streaming, this.sigVersion, this.dataOid, this.includeSignerInfo, this.logger);
                sigHeaders = sigHeaders + "Content-Type: application/pkcs7-mime; smime-type=signed-data; name=" + '"' + "smime.p7m" + '"' + "\r\n";
                if (signBase64) {
                    sigHeaders = sigHeaders + "Content-Transfer-Encoding: base64\r\n";
                }

                sigHeaders = sigHeaders + "Content-Disposition: attachment; filename=" + '"' + "smime.p7m" + '"' + "\r\n\r\n";
                headers = sigHeaders;
                if (signBase64) {
                    current = new Base64Stream((InputStream)current);
                }
            }

            if (this.isLoggingEnabled()) {
                current = new DebugInputStream((InputStream)current, this.logger, ".sign", headers);
            }
        }

        // Compress-after-sign path: compresses the signed entity, including its headers, which
        // CompressedContentStream receives.
        if (compress && !this.compressAfterSign) {
            logAt(this.logger, 2, "Compression enabled");
            logAt(this.logger, 1, "Beginning compression");
            current = new CompressedContentStream((InputStream)current, headers, this.logger);
            boolean b64 = false;
            if (base64Encode && !encrypt) {
                b64 = true;
            }

            headers = "Content-Type: application/pkcs7-mime; smime-type=compressed-data; name=" + '"' + "smime.p7z" + '"' + "\r\n";
            headers = headers + "Content-Disposition: attachment; filename=smime.p7z" + "\r\n";
            headers = headers + "Content-Transfer-Encoding: " + (b64 ? "base64" : "binary") + "\r\n\r\n";
            if (b64) {
                current = new Base64Stream((InputStream)current);
            }

            if (this.isLoggingEnabled()) {
                current = new DebugInputStream((InputStream)current, this.logger, ".compress", headers);
            }
        }

        if (encrypt) {
            logAt(this.logger, 1, "Beginning encryption");
            current = new EnvelopedStream((InputStream)current, headers, this.recipients, this.recipients.size(), this.cipherName, this.keySize, this.useOaep, this.oaepHash, this.oaepLabel, this.mgfParam, this.encryptVersion, this.logger);
            headers = "MIME-Version: 1.0\r\n";
            headers = headers + "Content-Type: application/pkcs7-mime; smime-type=enveloped-data; name=" + '"' + "smime.p7m" + '"' + "\r\n";
            if (base64Encode) {
                headers = headers + "Content-Transfer-Encoding: base64\r\n";
            }

            headers = headers + "Content-Disposition: attachment; filename=" + '"' + "smime.p7m" + '"' + "\r\n\r\n";
            // The three GCM OIDs use authEnveloped-data instead of enveloped-data.
            if (StringUtil.equalsIgnoreCase(this.cipherName, "2.16.840.1.101.3.4.1.6") || StringUtil.equalsIgnoreCase(this.cipherName, "2.16.840.1.101.3.4.1.26") || StringUtil.equalsIgnoreCase(this.cipherName, "2.16.840.1.101.3.4.1.46")) {
                headers = headers.replace("smime-type=enveloped-data", "smime-type=authEnveloped-data");
            }

            if (base64Encode) {
                current = new Base64Stream((InputStream)current);
            }

            if (this.isLoggingEnabled()) {
                current = new DebugInputStream((InputStream)current, this.logger, ".encrypt", headers);
            }
        }

        return (InputStream)current;
    }

    /**
     * Maps a digest name or OID to its internal id: sha1=1, md5=2, sha-224=3, sha-256=4,
     * sha-384=5, sha-512=6. The names are case-insensitive; "sha256" without the hyphen is
     * rejected.
     */
    private static int digestId(String name) {
        int ret;
        if (!name.toLowerCase().equals("sha1") && !name.toLowerCase().equals("sha-1") && !name.equals("1.3.14.3.2.26")) {
            if (!name.toLowerCase().equals("md5") && !name.equals("1.2.840.113549.2.5")) {
                if (!name.toLowerCase().equals("sha-256") && !name.equals("2.16.840.1.101.3.4.2.1")) {
                    if (!name.toLowerCase().equals("sha-384") && !name.equals("2.16.840.1.101.3.4.2.2")) {
                        if (!name.toLowerCase().equals("sha-512") && !name.equals("2.16.840.1.101.3.4.2.3")) {
                            if (!name.toLowerCase().equals("sha-224") && !name.equals("2.16.840.1.101.3.4.2.4")) {
                                throw new SshException(10194, "Unrecognized hash algorithm.");
                            }

                            ret = 3;
                        } else {
                            ret = 6;
                        }
                    } else {
                        ret = 5;
                    }
                } else {
                    ret = 4;
                }
            } else {
                ret = 2;
            }
        } else {
            ret = 1;
        }

        return ret;
    }

    /**
     * Inverse of digestId; returns an empty string for any other id.
     */
    private static String digestName(int digest) {
        String name = "";
        if (digest == 1) {
            name = "sha1";
        } else if (digest == 2) {
            name = "md5";
        } else if (digest == 4) {
            name = "sha-256";
        } else if (digest == 5) {
            name = "sha-384";
        } else if (digest == 6) {
            name = "sha-512";
        } else if (digest == 3) {
            name = "sha-224";
        }

        return name;
    }

    /**
     * Derived only from this object's hashCode, so repeated calls on one encoder give the same
     * boundary.
     */
    private String generateBoundary() {
        byte[] hc = StringUtil.toBytes(this.hashCode());
        DigestEngine eng = new DigestEngine((Object)null, new Object());
        eng.setInput(hc);

        try {
            eng.setAlgorithm(1);
            eng.compute(2);
        } catch (SshException ignored) {
        }

        byte[] digest = eng.getHashValue();
        String encoded = StringUtil.toHex(digest);
        return "boundary" + encoded;
    }

    /**
     * Logs only when a logger exists, is enabled, and its level is at least the message level.
     */
    private static void logAt(MessageLogger logger, int level, String message) {
        if (logger != null) {
            if (logger.getLevel() >= level && logger.isEnabled()) {
                logger.log(level, message, "INFO");
            }

        }
    }
}
