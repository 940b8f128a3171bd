package LorbeVel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Streams a multipart signed message: an opening boundary, the content read from source, then the
 * signature part. The signature depends on the digest gathered while the content passed through,
 * so it can only be built after the source is exhausted.
 */
public class SignedDataStream
extends InputStream {
    private MdnDigestInputStream source = null;
    private int hashMode = 0;
    private boolean binary;
    private boolean includeCertificates;
    private boolean includeAttributes;
    private boolean detachedChunks;
    /**
     * This default is replaced by the constructor argument.
     */
    private boolean includeSigningTime = true;
    private boolean includeTimestamp = false;
    private boolean omitSignedAttributes = false;
    private int signingTimeOffset = 0;
    private String contentType = "1.2.840.113549.1.7.1";
    private boolean detached = false;
    private int bufferLength = 0;
    private byte[] buffer = null;
    private int bufferOffset = 0;
    private String boundary = "";
    private int state = 0;
    private Vector certificates = new Vector();
    private String capabilities = "";
    private MessageLogger signingContext = null;

    SignedDataStream(MdnDigestInputStream source, String boundary, boolean binary, boolean includeCertificates, boolean includeAttributes, boolean includeSigningTime, int hashMode, Vector certificates, boolean detachedChunks, boolean includeTimestamp, int signingTimeOffset) {
        this.source = source;
        // The multipart delimiter needs a leading "--" before the bare boundary value.
        this.boundary = "--" + boundary;
        this.binary = binary;
        this.includeCertificates = includeCertificates;
        this.includeAttributes = includeAttributes;
        this.includeSigningTime = includeSigningTime;
        this.hashMode = hashMode;
        this.certificates = certificates;
        this.detachedChunks = detachedChunks;
        this.includeTimestamp = includeTimestamp;
        this.signingTimeOffset = signingTimeOffset;
    }

    /**
     * Must be called before reading starts, because it overwrites the state. Detached mode (state
     * 5) emits only the signature and none of the content.
     */
    public void setDetached(boolean detached) {
        this.detached = detached;
        if (this.detached) {
            this.state = 5;
        } else {
            this.state = 0;
        }
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setCapabilities(String str) {
        this.capabilities = str;
    }

    /**
     * This sets omitSignedAttributes, which sign() passes on as includeSigningCertificate. It does
     * not change includeTimestamp.
     */
    public void setIncludeTimestamp(boolean includeTimestamp) {
        this.omitSignedAttributes = includeTimestamp;
    }

    @Override
    public int read() throws IOException {
        // A refill that produces nothing means the state is 4 (finished), so the stream reports
        // end of data.
        if (this.bufferOffset >= this.bufferLength) {
            this.refillBuffer();
            if (this.bufferLength == 0) {
                return -1;
            }
        }
        return this.buffer[this.bufferOffset++] & 0xFF;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return this.read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        int total = 0;
        while (total < count) {
            if (this.bufferOffset >= this.bufferLength) {
                this.refillBuffer();
            }
            // Stops early once no more data can be produced. The call then returns fewer bytes
            // than requested, or -1 at the end.
            if (this.bufferLength <= 0) break;
            int chunk = Math.min(count - total, this.bufferLength - this.bufferOffset);
            System.arraycopy(this.buffer, this.bufferOffset, buffer, offset + total, chunk);
            total += chunk;
            this.bufferOffset += chunk;
        }
        if (total == 0 && count > 0) {
            return -1;
        }
        return total;
    }

    @Override
    public int available() throws IOException {
        // Counts only buffered bytes plus the source. The boundary and signature bytes not yet
        // generated are not included.
        int remaining = this.bufferLength - this.bufferOffset + this.source.available();
        if (remaining > 0) {
            return remaining;
        }
        return 0;
    }

    @Override
    public void close() throws IOException {
        this.source.close();
    }

    // States: 0 opening boundary, 1 content, 3 signature part, 4 finished, 5 detached signature only
    private void refillBuffer() throws IOException {
        // Every refill replaces the buffer completely. A state that produces nothing leaves the
        // length at 0, which callers read as end of stream.
        this.bufferOffset = 0;
        this.bufferLength = 0;
        switch (this.state) {
            case 0: {
                this.buffer = StringUtil.toBytes(this.boundary + "\r\n");
                this.bufferLength = this.buffer.length;
                this.state = 1;
                break;
            }
            case 1: {
                this.buffer = new byte[65536];
                this.bufferLength = this.source.read(this.buffer);
                // A read of zero or -1 ends the content and moves on to the signature in the same
                // call.
                if (this.bufferLength > 0) break;
                this.state = 3;
            }
            // content exhausted: falls through to write the signature part
            case 3: {
                ByteBuilder builder = new ByteBuilder();
                builder.append(ConfigurableProcessor.LINE_BREAK);
                builder.append(this.boundary);
                builder.append(ConfigurableProcessor.LINE_BREAK);
                builder.append("Content-Type: application/pkcs7-signature;  \tname=\"smime.p7s\"\r\n");
                builder.append("Content-Disposition: attachment; filename=\"smime.p7s\"\r\n");
                if (this.binary) {
                    builder.append("Content-Transfer-Encoding: binary\r\n\r\n");
                } else {
                    builder.append("Content-Transfer-Encoding: base64\r\n\r\n");
                }
                byte[] digest = null;
                // With hashMode 0 the digest stays null, so sign() receives no digest.
                if (this.hashMode != 0) {
                    digest = this.source.getDigest();
                }
                byte[] signature = this.sign(digest);
                builder.append(this.binary ? signature : StringUtil.encodeBase64(signature, 0, signature.length, true));
                builder.append(ConfigurableProcessor.SECTION_BREAK);
                builder.append(this.boundary + "--");
                builder.append(ConfigurableProcessor.LINE_BREAK);
                this.buffer = builder.toByteArray();
                this.bufferLength = this.buffer.length;
                this.state = 4;
                SignedDataStream.logSigning(this.signingContext, 1, "Signing complete", "INFO");
                break;
            }
            case 5: {
                // The content is drained and thrown away so the digest stream sees all of it
                // before the digest is read.
                byte[] discard = new byte[65536];
                while (this.source.read(discard) > 0) {
                }
                byte[] signature = this.sign(this.source.getDigest());
                this.buffer = this.binary ? signature : StringUtil.encodeBase64(signature, 0, signature.length, true);
                this.bufferLength = this.buffer.length;
                this.state = 4;
                SignedDataStream.logSigning(this.signingContext, 1, "Signing complete", "INFO");
                break;
            }
            default:
                break;
        }
    }

    public byte[] sign(byte[] digest) throws SshException {
        return SignedDataStream.signData(digest, this.certificates, this.hashMode, this.includeCertificates, this.includeAttributes, this.includeSigningTime, this.detachedChunks, this.includeTimestamp, this.signingTimeOffset, this.contentType, this.signingContext, this.capabilities, null, null, this.omitSignedAttributes);
    }

    /**
     * Builds the encoded SignedData ContentInfo with one SignerInfo per certificate. Its parameter
     * names do not line up with the arguments sign() passes in each position; follow them by
     * position.
     */
    public static byte[] signData(byte[] digest, Vector certificates, int hashMode, boolean includeSigningTime, boolean includeCertificates, boolean includeCertificateChain, boolean detachedChunks, boolean usePss, int signerIdentifierType, String contentType, MessageLogger logger, String capabilities, CounterInfo signedAttributes, CounterInfo unsignedAttributes, boolean includeSigningCertificate) throws SshException {
        try {
            Placeholder digestAlgorithm = SignedDataStream.digestAlgorithmFor(hashMode);
            TransportParamsHandler signedData = new TransportParamsHandler();
            signedData.connectionIdParam.value = 1;
            signedData.sourceIdParam.add(digestAlgorithm);
            SignedDataStream.logSigning(logger, 1, "Using signature hash algorithm: " + digestAlgorithm.algorithm.oid + " (" + AlgorithmNames.forOid(digestAlgorithm.algorithm.oid) + ")", "SIGN");
            signedData.tokenParam.type.oid = contentType;
            signedData.tokenParam.content.value = new EmptyValue();
            // The content is left out of the structure; only the signature is carried.
            signedData.tokenParam.content.setPresent(false);
            signedData.migrationParam.setPresent(includeCertificates);
            CertificateSet certificateSet = new CertificateSet();
            for (int i = 0; i < certificates.size(); ++i) {
                Certificate2 certificate = (Certificate2)certificates.get(i);
                SignedDataStream.logSigning(logger, 1, "Signing with certificate \"" + NameFormatter.format(certificate.getIssuer()) + "\"", "SIGN");
                CompositeCodec certificateData = SignedDataStream.parseSignerCertificate(certificate);
                SignerInfo signerInfo = SignedDataStream.buildSignerInfo(digest, digestAlgorithm, includeSigningTime, certificateData, certificate, detachedChunks, usePss, signerIdentifierType, capabilities, signedAttributes, unsignedAttributes, includeSigningCertificate);
                signedData.versionParam.add(signerInfo);
                // When certificates are excluded, each signer still gets its SignerInfo.
                if (!includeCertificates) continue;
                SignedDataStream.addCertificateChain(certificateSet, certificate, certificateData, includeCertificateChain);
            }
            if (includeCertificates) {
                signedData.migrationParam = certificateSet;
            }
            SignedDataLog.logSummary(logger, "SIGN", signedData);
            SignedDataLog.logDetails(logger, "SIGN", signedData);
            ContentInfoParser contentInfo = new ContentInfoParser();
            contentInfo.header.oid = "1.2.840.113549.1.7.2";
            contentInfo.content.value = signedData;
            return contentInfo.encode();
        }
        catch (Exception exception) {
            // An SshException propagates unchanged; any other exception is wrapped with code
            // 10220.
            if (exception instanceof SshException) {
                throw (SshException)exception;
            }
            throw new SshException(exception, 10220, "Unable to prepare signature: " + SshException.describe(exception));
        }
    }

    /**
     * The signature covers either the raw digest or a hash of the signed attributes. Where
     * attributes exist, they are hashed with the same digest algorithm and that hash is signed
     * instead.
     */
    public static SignerInfo buildSignerInfo(byte[] digest, Placeholder digestAlgorithm, boolean includeSigningTime, CompositeCodec certificateData, Certificate2 certificate, boolean detachedChunks, boolean usePss, int signerIdentifierType, String capabilities, CounterInfo signedAttributes, CounterInfo unsignedAttributes, boolean includeSigningCertificate) {
        SignerInfo signerInfo = new SignerInfo();
        // Supplied attributes get content-type and message-digest entries added only if they are
        // missing, so values the caller set are kept.
        if (signedAttributes != null) {
            if (!signedAttributes.hasAttribute("1.2.840.113549.1.9.3")) {
                signedAttributes.addAttribute("1.2.840.113549.1.9.3").setObjectIdentifier("1.2.840.113549.1.7.1");
                signedAttributes.refresh();
            }
            if (!signedAttributes.hasAttribute("1.2.840.113549.1.9.4")) {
                signedAttributes.addAttribute("1.2.840.113549.1.9.4").setOctetString(digest);
                signedAttributes.refresh();
            }
            if (includeSigningCertificate && !SignedDataStream.hasSigningCertificateAttribute(signedAttributes)) {
                signedAttributes.addEncodedAttribute("1.2.840.113549.1.9.16.2.47", SignedDataStream.buildSigningCertificateV2(certificate, digestAlgorithm.algorithm.oid));
            }
            // The same object is tagged [0] (160) for embedding and then re-tagged as SET (49)
            // before hashing. The order matters: the append must see 160 and the encode must see
            // 49.
            signerInfo.rawSignedAttributes = new CounterInfo();
            // [0] tag inside the signer info, SET tag when hashed
            signedAttributes.tag = 160;
            signerInfo.rawSignedAttributes.append(signedAttributes);
            signedAttributes.tag = 49;
            digest = SignedDataStream.computeDigest(signedAttributes.encode(), digestAlgorithm.algorithm.oid);
        }
        if (unsignedAttributes != null) {
            signerInfo.rawUnsignedAttributes = new CounterInfo();
            unsignedAttributes.tag = 161;
            signerInfo.rawUnsignedAttributes.append(unsignedAttributes);
        }
        // Attributes are generated only when none were supplied and a signing time or signing
        // certificate is requested. Otherwise the bare digest is signed.
        if (signedAttributes == null && (includeSigningTime || includeSigningCertificate)) {
            signerInfo.signedAttributes.setPresent(true);
            ChainedCodec contentTypeAttribute = new ChainedCodec();
            contentTypeAttribute.first.oid = "1.2.840.113549.1.9.3";
            ObjectIdentifier contentTypeValue = new ObjectIdentifier();
            contentTypeValue.oid = "1.2.840.113549.1.7.1";
            contentTypeAttribute.second.add(contentTypeValue);
            signerInfo.signedAttributes.add(contentTypeAttribute);
            if (includeSigningTime) {
                ChainedCodec signingTimeAttribute = new ChainedCodec();
                signingTimeAttribute.first.oid = "1.2.840.113549.1.9.5";
                TimeValue signingTime = new TimeValue();
                signingTime.setCurrentTime();
                signingTimeAttribute.second.add(signingTime);
                signerInfo.signedAttributes.add(signingTimeAttribute);
            }
            ChainedCodec messageDigestAttribute = new ChainedCodec();
            messageDigestAttribute.first.oid = "1.2.840.113549.1.9.4";
            BaseSupport messageDigest = new BaseSupport();
            messageDigest.octets = digest;
            messageDigestAttribute.second.add(messageDigest);
            signerInfo.signedAttributes.add(messageDigestAttribute);
            if (includeSigningCertificate) {
                signerInfo.signedAttributes.add(SignedDataStream.buildSigningCertificateAttribute(certificate, digestAlgorithm.algorithm.oid));
            }
            if (!StringUtil.isNullOrEmpty(capabilities)) {
                String[] entries = StringUtil.split(capabilities, ",");
                ChainedCodec capabilitiesAttribute = new ChainedCodec();
                capabilitiesAttribute.first.oid = "1.2.840.113549.1.9.15";
                CapabilitySet capabilitySet = new CapabilitySet();
                for (int i = 0; i < entries.length; ++i) {
                    // each entry is "oid" or "oid-parameter"
                    String[] parts = StringUtil.split(entries[i], "-");
                    Capability capability = new Capability();
                    capability.capabilityId.oid = parts[0];
                    if (parts.length > 1 && !StringUtil.isNullOrEmpty(parts[1])) {
                        IntegerValue parameter = new IntegerValue();
                        // A non-numeric parameter throws NumberFormatException. signData wraps it
                        // as error 10220.
                        parameter.value = Integer.parseInt(parts[1]);
                        capability.parameters = parameter;
                    } else {
                        capability.parameters.setPresent(false);
                    }
                    capabilitySet.add(capability);
                }
                capabilitiesAttribute.second.add(capabilitySet);
                signerInfo.signedAttributes.add(capabilitiesAttribute);
            }
            byte[] encoded = signerInfo.signedAttributes.encode();
            // signed attributes are hashed with a SET tag
            encoded[0] = 49;
            digest = SignedDataStream.computeDigest(encoded, digestAlgorithm.algorithm.oid);
        }
        byte[] signature;
        try {
            signature = SignatureProvider.sign(certificate, digest, AlgorithmNames.forOid(digestAlgorithm.algorithm.oid), usePss, detachedChunks, 1);
        }
        catch (SshException exception) {
            throw new SshException(exception, 10220, "Unable to sign data");
        }
        // Type 0 identifies the signer by issuer and serial number (version 1). Type 1 uses the
        // subject key identifier (version 3) and fails if the certificate has none. Any other
        // value sets neither.
        if (signerIdentifierType == 0) {
            signerInfo.version.value = 1;
            signerInfo.issuerAndSerial.issuer = certificateData.headerCodec.issuer;
            signerInfo.issuerAndSerial.issuer.names = certificateData.headerCodec.issuer.names;
            signerInfo.issuerAndSerial.serialNumber = certificateData.headerCodec.serialNumber;
            signerInfo.issuerAndSerial.serialNumber.value = certificateData.headerCodec.serialNumber.octets;
        } else if (signerIdentifierType == 1) {
            byte[] subjectKeyIdentifier = certificate.getSubjectKeyIdentifier();
            if (subjectKeyIdentifier == null || subjectKeyIdentifier.length == 0) {
                throw new SshException(10198, "Certificate not contain SubjectKeyIdentifier extension");
            }
            signerInfo.version.value = 3;
            signerInfo.subjectKeyIdentifier.octets = subjectKeyIdentifier;
        }
        signerInfo.digestAlgorithm = digestAlgorithm;
        // Key type 3 always gets the EC algorithm identifier, even when PSS is requested.
        if (certificate.getKeyType() == 3) {
            signerInfo.signatureAlgorithm.algorithm.oid = "1.2.840.10045.2.1";
        } else if (usePss) {
            signerInfo.signatureAlgorithm.algorithm.oid = "1.2.840.113549.1.1.10";
            PssParameters pssParameters = new PssParameters(digestAlgorithm.algorithm.oid, digestAlgorithm.algorithm.oid, -1);
            signerInfo.signatureAlgorithm.parameters = pssParameters;
        } else {
            signerInfo.signatureAlgorithm.algorithm.oid = "1.2.840.113549.1.1.1";
        }
        signerInfo.signature.octets = signature;
        return signerInfo;
    }

    private static boolean hasSigningCertificateAttribute(CounterInfo attributes) {
        return attributes.hasAttribute("1.2.840.113549.1.9.16.2.12") || attributes.hasAttribute("1.2.840.113549.1.9.16.2.47");
    }

    private static ChainedCodec buildSigningCertificateAttribute(Certificate2 certificate, String digestAlgorithmOid) {
        ChainedCodec attribute = new ChainedCodec();
        attribute.first.oid = "1.2.840.113549.1.9.16.2.47";
        SessionState value = new SessionState();
        value.setEncoded(SignedDataStream.buildSigningCertificateV2(certificate, digestAlgorithmOid));
        attribute.second.add(value);
        return attribute;
    }

    private static byte[] buildSigningCertificateV2(Certificate2 certificate, String digestAlgorithmOid) {
        // With no digest OID, the certificate hash falls back to the SHA-256 OID.
        if (StringUtil.isNullOrEmpty(digestAlgorithmOid)) {
            digestAlgorithmOid = "2.16.840.1.101.3.4.2.1";
        }
        byte[] encoded = certificate.getEncoded();
        WritableBlock parsed = new WritableBlock();
        parsed.decode(new DerReader(encoded));
        SequenceEncoder issuerSerial = new SequenceEncoder();
        issuerSerial.content = parsed.header.serialNumber;
        issuerSerial.trailer = parsed.header.issuerUniqueId;
        issuerSerial.addEntries(parsed.header.issuer.names);
        NodeList certificateIds = new NodeList();
        CertificateIdentifier certificateId = new CertificateIdentifier();
        certificateId.hashAlgorithm.id = digestAlgorithmOid;
        certificateId.certificateHash = CryptoUtil.digest(AlgorithmNames.forOid(digestAlgorithmOid), encoded);
        certificateId.issuerSerial = issuerSerial;
        certificateIds.items.add(certificateId);
        DerWriter writer = new DerWriter();
        certificateIds.write(writer);
        return writer.toByteArray();
    }

    /**
     * Maps the hash mode to a digest OID: 1 SHA-1, 2 MD5, 3 SHA-224, 4 SHA-256, 5 SHA-384, 6
     * SHA-512. Any other value throws, including 0.
     */
    public static Placeholder digestAlgorithmFor(int hashAlgorithm) {
        Placeholder digestAlgorithm = new Placeholder();
        if (hashAlgorithm == 1) {
            digestAlgorithm.algorithm.oid = "1.3.14.3.2.26";
        } else if (hashAlgorithm == 2) {
            digestAlgorithm.algorithm.oid = "1.2.840.113549.2.5";
        } else if (hashAlgorithm == 4) {
            digestAlgorithm.algorithm.oid = "2.16.840.1.101.3.4.2.1";
        } else if (hashAlgorithm == 5) {
            digestAlgorithm.algorithm.oid = "2.16.840.1.101.3.4.2.2";
        } else if (hashAlgorithm == 6) {
            digestAlgorithm.algorithm.oid = "2.16.840.1.101.3.4.2.3";
        } else if (hashAlgorithm == 3) {
            digestAlgorithm.algorithm.oid = "2.16.840.1.101.3.4.2.4";
        } else {
            throw new SshException(10194, "Unrecognized hash algorithm.");
        }
        return digestAlgorithm;
    }

    public static CompositeCodec parseSignerCertificate(Certificate2 certificate) {
        CompositeCodec certificateData = new CompositeCodec();
        try {
            certificateData.rawData = certificate.getEncoded();
            certificateData.decode(certificateData.rawData);
        }
        catch (Exception exception) {
            throw new SshException(10280, "Unable to parse certificate.(Issuer=" + certificate.getIssuer() + ", SerialNum=" + certificate.getSerialNumber() + ")");
        }
        return certificateData;
    }

    public static void addCertificateChain(CertificateSet certificateList, Certificate2 certificate, CompositeCodec certificateData, boolean includeChain) {
        CertificateChoice choice = new CertificateChoice();
        choice.sequenceChoice = certificateData;
        certificateList.add(choice);
        Certificate2[] chain = null;
        // The chain is looked up only on request; otherwise only the signing certificate is added.
        if (includeChain) {
            chain = certificate.getChain();
        }
        if (chain != null) {
            // the first chain entry is the signing certificate itself
            for (int i = 1; i < chain.length; ++i) {
                CertificateChoice chainChoice = new CertificateChoice();
                chainChoice.sequenceChoice = SignedDataStream.parseSignerCertificate(chain[i]);
                certificateList.add(chainChoice);
            }
        }
    }

    /**
     * Accepts only the six OIDs that digestAlgorithmFor produces; any other OID throws error
     * 10220.
     */
    private static byte[] computeDigest(byte[] input, String hashAlgorithm) throws SshException {
        String jCEHashAlgorithm = "";
        if (hashAlgorithm.equals("1.2.840.113549.2.5")) {
            jCEHashAlgorithm = "md5";
        } else if (hashAlgorithm.equals("1.3.14.3.2.26")) {
            jCEHashAlgorithm = "sha1";
        } else if (hashAlgorithm.equals("2.16.840.1.101.3.4.2.1")) {
            jCEHashAlgorithm = "sha-256";
        } else if (hashAlgorithm.equals("2.16.840.1.101.3.4.2.2")) {
            jCEHashAlgorithm = "sha-384";
        } else if (hashAlgorithm.equals("2.16.840.1.101.3.4.2.3")) {
            jCEHashAlgorithm = "sha-512";
        } else if (hashAlgorithm.equals("2.16.840.1.101.3.4.2.4")) {
            jCEHashAlgorithm = "sha-224";
        } else {
            throw new SshException(10220, "Unable to compute message digest.");
        }
        return CryptoUtil.digest(jCEHashAlgorithm, input);
    }

    /**
     * Logs only when a logger is present, enabled, and set to at least msgLevel.
     */
    private static void logSigning(MessageLogger context, int msgLevel, String msg, String label) {
        if (context != null) {
            int contextLogLevel = context.getLogLevel();
            if (contextLogLevel >= msgLevel && context.isEnabled()) {
                context.log(msgLevel, msg, label);
            }
        }
    }
}
