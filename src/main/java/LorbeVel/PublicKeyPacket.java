package LorbeVel;

/**
 * Public key packet (tag 6) for versions 2, 3, 4 and 6, holding the key material of each supported
 * algorithm.
 */
class PublicKeyPacket extends PgpPacket {
    private long creationTime;
    private int expireDays;
    private TextBuffer4 encodedKey = new TextBuffer4();
    protected int version = 4;
    protected byte algorithm = 1;
    protected TextBuffer3 modulusN = new TextBuffer3();
    protected TextBuffer3 exponentE = new TextBuffer3();
    protected TextBuffer3 primeP = new TextBuffer3();
    protected TextBuffer3 primeQ = new TextBuffer3();
    protected TextBuffer3 generatorG = new TextBuffer3();
    protected TextBuffer3 publicY = new TextBuffer3();
    protected int curveId = -1;
    protected TextBuffer3 ecPoint = new TextBuffer3();
    protected TextBuffer3 kdfParams = new TextBuffer3();

    public PublicKeyPacket() {
        setTag(6);
        this.version = 4;
        this.creationTime = PgpUtil.currentTimeSeconds();
        this.algorithm = (byte) 1;
        this.expireDays = 0;
        this.curveId = -1;
    }

    public int getVersion() {
        ensureParsed();
        return this.version;
    }

    public long getCreationTime() {
        ensureParsed();
        return this.creationTime;
    }

    public int getExpireDays() {
        ensureParsed();
        return this.expireDays;
    }

    public byte getAlgorithm() {
        ensureParsed();
        return this.algorithm;
    }

    /**
     * Marks the packet dirty only when the value actually changes.
     */
    public void setAlgorithm(byte value) {
        if (this.algorithm != value) {
            this.algorithm = value;
            markChanged();
        }
    }

    public byte[] getModulusN() {
        ensureParsed();
        return this.modulusN.getBytes();
    }

    public int getModulusNLength() {
        ensureParsed();
        return this.modulusN.length();
    }

    public void setModulusN(byte[] value, int valueSize) {
        this.modulusN.setBytesLength(value, valueSize);
        markChanged();
    }

    public byte[] getExponentE() {
        ensureParsed();
        return this.exponentE.getBytes();
    }

    public int getExponentELength() {
        ensureParsed();
        return this.exponentE.length();
    }

    public void setExponentE(byte[] value, int valueSize) {
        this.exponentE.setBytesLength(value, valueSize);
        markChanged();
    }

    public byte[] getPrimeP() {
        ensureParsed();
        return this.primeP.getBytes();
    }

    public int getPrimePLength() {
        ensureParsed();
        return this.primeP.length();
    }

    public void setPrimeP(byte[] value, int valueSize) {
        this.primeP.setBytesLength(value, valueSize);
        markChanged();
    }

    public byte[] getPrimeQ() {
        ensureParsed();
        return this.primeQ.getBytes();
    }

    public int getPrimeQLength() {
        ensureParsed();
        return this.primeQ.length();
    }

    public void setPrimeQ(byte[] value, int valueSize) {
        this.primeQ.setBytesLength(value, valueSize);
        markChanged();
    }

    public byte[] getGeneratorG() {
        ensureParsed();
        return this.generatorG.getBytes();
    }

    public int getGeneratorGLength() {
        ensureParsed();
        return this.generatorG.length();
    }

    public void setGeneratorG(byte[] value, int valueSize) {
        this.generatorG.setBytesLength(value, valueSize);
        markChanged();
    }

    public byte[] getPublicY() {
        ensureParsed();
        return this.publicY.getBytes();
    }

    public int getPublicYLength() {
        ensureParsed();
        return this.publicY.length();
    }

    public void setPublicY(byte[] value, int valueSize) {
        this.publicY.setBytesLength(value, valueSize);
        markChanged();
    }

    public int getCurveId() {
        ensureParsed();
        return this.curveId;
    }

    public void setCurveId(int value) {
        this.curveId = value;
        markChanged();
    }

    public byte[] getEcPoint() {
        ensureParsed();
        return this.ecPoint.getBytes();
    }

    public int getEcPointLength() {
        ensureParsed();
        return this.ecPoint.length();
    }

    public void setEcPoint(byte[] value, int valueSize) {
        this.ecPoint.setBytesLength(value, valueSize);
        markChanged();
    }

    public byte[] getKdfParams() {
        ensureParsed();
        return this.kdfParams.getBytes();
    }

    public int getKdfParamsLength() {
        ensureParsed();
        return this.kdfParams.length();
    }

    public int getBodyLength() {
        return getBodyBytes().length;
    }

    /**
     * Builds the algorithm-specific key object from the parsed fields; algorithms that are not
     * FIPS compliant throw in FIPS mode.
     */
    public Object getKeyMaterial() {
        checkVersion(getVersion());
        switch (getAlgorithm()) {
            case 1:
            case 2:
            case 3:
                RsaKeyPacket rsaKey = new RsaKeyPacket();
                rsaKey.modulus = getModulusN();
                rsaKey.publicExponent = getExponentE();
                return rsaKey;
            case 16:
                if (ConfigurableProcessor.fipsMode) {
                    throw new SshException(109, "ElGamal is not a FIPS compliant algorithm.");
                }
                ElGamalKeyPacket elKey = new ElGamalKeyPacket();
                elKey.p = getPrimeP();
                elKey.g = getGeneratorG();
                elKey.y = getPublicY();
                return elKey;
            case 17:
                DsaKeyPacket dsaKey = new DsaKeyPacket();
                dsaKey.y = getPublicY();
                dsaKey.p = getPrimeP();
                dsaKey.g = getGeneratorG();
                dsaKey.q = getPrimeQ();
                return dsaKey;
            case 18:
            case 19:
            case 22:
                AsnKey ecKey = new AsnKey();
                ecKey.curveId = getCurveId();
                // KDF curves hold the point in MPI form and are decoded here; other curves take
                // the raw point.
                if (ecKey.isKdfCurve()) {
                    ecKey.ecPoint = PgpUtil.decodeEcPoint(getEcPoint());
                } else {
                    ecKey.setCurvePoint(getEcPoint());
                }
                return ecKey;
            case 25:
                if (ConfigurableProcessor.fipsMode) {
                    throw new SshException(109, "X25519 is not a FIPS compliant algorithm.");
                }
                AsnKey x25519Key = new AsnKey();
                x25519Key.curveId = 5;
                x25519Key.ecPoint = getEcPoint();
                return x25519Key;
            case 26:
                if (ConfigurableProcessor.fipsMode) {
                    throw new SshException(109, "X448 is not a FIPS compliant algorithm.");
                }
                AsnKey x448Key = new AsnKey();
                x448Key.curveId = 6;
                x448Key.ecPoint = getEcPoint();
                return x448Key;
            case 27:
                if (ConfigurableProcessor.fipsMode) {
                    throw new SshException(109, "Ed25519 is not a FIPS compliant algorithm.");
                }
                AsnKey ed25519Key = new AsnKey();
                ed25519Key.curveId = 3;
                ed25519Key.ecPoint = getEcPoint();
                return ed25519Key;
            case 28:
                if (ConfigurableProcessor.fipsMode) {
                    throw new SshException(109, "Ed448 is not a FIPS compliant algorithm.");
                }
                AsnKey ed448Key = new AsnKey();
                ed448Key.curveId = 4;
                ed448Key.ecPoint = getEcPoint();
                return ed448Key;
            default:
                TextBuffer3 errBuf = new TextBuffer3();
                errBuf.setText("Unsupport public-key algorithms: ");
                errBuf.append(PgpUtil.publicKeyAlgorithmName(getAlgorithm()));
                throw new SshException(109, errBuf.toText());
        }
    }

    public void setKeyMaterial(int algorithm, Object keyMaterial) {
        setAlgorithm((byte) algorithm);
        if (algorithm == 1) {
            RsaKeyPacket rsaKey = (RsaKeyPacket) keyMaterial;
            // strip leading zero bytes of the modulus
            while (rsaKey.modulus[0] == 0) {
                byte[] data = new byte[rsaKey.modulus.length - 1];
                CommonUtil.copyBytes(rsaKey.modulus, 1, data, 0, data.length);
                rsaKey.modulus = data;
            }
            setModulusN(rsaKey.modulus, rsaKey.modulus.length);
            setExponentE(rsaKey.publicExponent, rsaKey.publicExponent.length);
        } else if (algorithm == 17) {
            DsaKeyPacket dsaKey = (DsaKeyPacket) keyMaterial;
            setPublicY(dsaKey.y, dsaKey.y.length);
            setPrimeP(dsaKey.p, dsaKey.p.length);
            setGeneratorG(dsaKey.g, dsaKey.g.length);
            setPrimeQ(dsaKey.q, dsaKey.q.length);
        } else if (algorithm == 16) {
            if (ConfigurableProcessor.fipsMode) {
                throw new SshException(109, "ElGamal is not a FIPS compliant algorithm.");
            }
            ElGamalKeyPacket elKey = (ElGamalKeyPacket) keyMaterial;
            setPrimeP(elKey.p, elKey.p.length);
            setGeneratorG(elKey.g, elKey.g.length);
            setPublicY(elKey.y, elKey.y.length);
        } else if (algorithm != 22 && algorithm != 18 && algorithm != 19) {
            if (algorithm != 25 && algorithm != 26 && algorithm != 27 && algorithm != 28) {
                TextBuffer3 errBuf = new TextBuffer3();
                errBuf.setText("Unsupport public-key algorithms: ");
                errBuf.append(PgpUtil.publicKeyAlgorithmName(getAlgorithm()));
                throw new SshException(109, errBuf.toText());
            }
            AsnKey x25519Key = (AsnKey) keyMaterial;
            setCurveId(x25519Key.curveId);
            setEcPoint(x25519Key.ecPoint, x25519Key.ecPoint.length);
        } else {
            AsnKey ecKey = (AsnKey) keyMaterial;
            // Natively encoded or opaque keys are stored in encoded point form without setting the
            // curve id.
            if (!ecKey.isNativeEncoding() && !ecKey.isOpaque()) {
                setCurveId(ecKey.curveId);
                byte[] cp = ecKey.encodeCurvePoint(false);
                setEcPoint(cp, cp.length);
            } else {
                byte[] point = PgpUtil.encodeEcPoint(ecKey.ecPoint);
                setEcPoint(point, point.length);
            }
        }
    }

    public void writeKeyId(TextBuffer3 keyIdBuf) {
        checkVersion(getVersion());
        TextBuffer3 finger = new TextBuffer3();
        // Version 6 uses the first 8 bytes of the fingerprint and version 4 the last 8; versions 2
        // and 3 take bytes from the modulus.
        if (getVersion() == 6) {
            appendKeyMaterial(finger);
            keyIdBuf.appendBytesLength(finger.getBytes(), 8);
        } else if (getVersion() == 4) {
            appendKeyMaterial(finger);
            // Keeps only the final 8 bytes; for a 20-byte fingerprint this drops the first 12.
            finger.truncate(finger.length() - 8);
            keyIdBuf.appendBytesLength(finger.getBytes(), 8);
        } else {
            ensureParsed();
            keyIdBuf.appendBytesLength(this.modulusN.lastBytes(this.modulusN.length() - 8), 8);
        }
    }

    public void writeKeyFile(String directory, TextBuffer3 errBuf) {
        TextBuffer3 keyId = new TextBuffer3();
        writeKeyMaterial(keyId);
        keyId.append(".key");
        PgpUtil.writeFile(directory, keyId.toText(), errBuf);
    }

    public void writeKeyMaterial(TextBuffer3 rawKey) throws SshException {
        Object keyMaterial = getKeyMaterial();
        KeyFileUtil.encodeKey(keyMaterial, rawKey);
    }

    public void appendKeyMaterial(TextBuffer3 rawKey) throws SshException {
        rawKey.appendBytes(getEncodedBytes());
    }

    /**
     * The fingerprint is cached and recomputed only when it is empty or the body is dirty.
     */
    public byte[] getEncodedBytes() throws SshException {
        checkVersion(getVersion());
        if (this.encodedKey.length() <= 0 || isChanged()) {
            TextBuffer3 key = new TextBuffer3();
            int hashAlgorithm = 1;
            if (getVersion() == 6) {
                // Version 6 hashes a 0x9B prefix and a 4-byte length; version 4 hashes a 0x99
                // prefix and a 2-byte length.
                key.appendByte((byte) -101);
                writeValue(key, getBodyLength(), 4);
                hashAlgorithm = 8;
            } else if (getVersion() == 4) {
                key.appendByte((byte) -103);
                writeValue(key, getBodyLength(), 2);
                hashAlgorithm = 2;
            }
            try {
                CryptoUtil hashFunc = PgpUtil.createDigest(hashAlgorithm);
                if (getVersion() == 4 || getVersion() == 6) {
                    key.appendBytesLength(getBodyBytes(), getBodyLength());
                } else if (getVersion() == 2 || getVersion() == 3) {
                    key.appendBytesLength(getModulusN(), getModulusNLength());
                    key.appendBytesLength(getExponentE(), getExponentELength());
                }
                hashFunc.update(key.getBytes(), 0, key.length(), true);
                this.encodedKey.setBytes(hashFunc.digest());
            } catch (InvalidInputException e) {
                throw new SshException(e);
            }
        }
        return this.encodedKey.getBytes();
    }

    /**
     * Throws for any version other than 2, 3, 4 or 6.
     */
    private void checkVersion(int version) {
        if (version != 2 && version != 3 && version != 4 && version != 6) {
            TextBuffer3 info = new TextBuffer3();
            info.setText("Do not support version ");
            info.appendInt(version);
            info.append(" public key or public-subkey packet");
            throw new SshException(108, info.toText());
        }
    }

    @Override
    protected void encodeBody(TextBuffer3 bodyBuf) throws SshException {
        checkVersion(this.version);
        writeValue(bodyBuf, this.version, 1);
        writeValue(bodyBuf, (int) this.creationTime, 4);
        // Versions 2 and 3 write the expiry field here, matching the parser.
        if (this.version == 2 || this.version == 3) {
            writeValue(bodyBuf, this.expireDays, 2);
        }
        writeValue(bodyBuf, this.algorithm, 1);
        TextBuffer3 kmBuf = new TextBuffer3();
        switch (this.algorithm) {
            case 1:
            case 2:
            case 3:
                writeMpi(kmBuf, this.modulusN.getBytes(), this.modulusN.length());
                writeMpi(kmBuf, this.exponentE.getBytes(), this.exponentE.length());
                break;
            case 16:
                writeMpi(kmBuf, this.primeP.getBytes(), this.primeP.length());
                writeMpi(kmBuf, this.generatorG.getBytes(), this.generatorG.length());
                writeMpi(kmBuf, this.publicY.getBytes(), this.publicY.length());
                break;
            case 17:
                writeMpi(kmBuf, this.primeP.getBytes(), this.primeP.length());
                writeMpi(kmBuf, this.primeQ.getBytes(), this.primeQ.length());
                writeMpi(kmBuf, this.generatorG.getBytes(), this.generatorG.length());
                writeMpi(kmBuf, this.publicY.getBytes(), this.publicY.length());
                break;
            case 18:
            case 19:
            case 22:
                byte[] oid = PgpUtil.encodeCurveOid(getCurveId());
                writeValue(kmBuf, oid.length, 1);
                writeBytes(kmBuf, oid, oid.length);
                writeMpi(kmBuf, this.ecPoint.getBytes(), this.ecPoint.length());
                if (this.algorithm == 18) {
                    // When the KDF parameters are not exactly 4 bytes, defaults are written and
                    // stored so later encodes match.
                    if (this.kdfParams.length() != 4) {
                        // default KDF parameters
                        byte[] kdf = {3, 1, 8, 9};
                        this.kdfParams.setBytes(kdf);
                        kmBuf.appendBytesLength(kdf, kdf.length);
                        break;
                    } else {
                        kmBuf.appendBytesLength(this.kdfParams.getBytes(), 4);
                        break;
                    }
                }
                break;
            case 25:
            case 26:
            case 27:
            case 28:
                kmBuf.appendBytesLength(this.ecPoint.getBytes(), this.ecPoint.length());
                break;
            default:
                TextBuffer3 errBuf = new TextBuffer3();
                errBuf.append("Unsupport public-key algorithms: ");
                errBuf.append(PgpUtil.publicKeyAlgorithmName(this.algorithm));
                throw new SshException(109, errBuf.toText());
        }
        // Version 6 puts a 4-byte key material length before the material, which is why it is
        // built in its own buffer first.
        if (this.version == 6) {
            writeValue(bodyBuf, kmBuf.length(), 4);
        }
        bodyBuf.appendBytesLength(kmBuf.getBytes(), kmBuf.length());
    }

    @Override
    protected void decodeBody() throws SshException {
        // The read order must match encodeBody: version, time, optional expiry, algorithm, and the
        // version 6 length.
        this.version = readValue(1);
        checkVersion(this.version);
        this.creationTime = readValue(4) & 0xFFFFFFFFL;
        if (this.version == 2 || this.version == 3) {
            this.expireDays = readValue(2);
        }
        int bodyLen = 0;
        this.algorithm = (byte) readValue(1);
        if (this.version == 6) {
            bodyLen = readValue(4);
        }
        switch (this.algorithm) {
            case 1:
            case 2:
            case 3:
                this.modulusN.clear();
                this.exponentE.clear();
                readMpi(this.modulusN);
                readMpi(this.exponentE);
                return;
            case 16:
                this.primeP.clear();
                this.generatorG.clear();
                this.publicY.clear();
                readMpi(this.primeP);
                readMpi(this.generatorG);
                readMpi(this.publicY);
                return;
            case 17:
                this.primeP.clear();
                this.primeQ.clear();
                this.generatorG.clear();
                this.publicY.clear();
                readMpi(this.primeP);
                readMpi(this.primeQ);
                readMpi(this.generatorG);
                readMpi(this.publicY);
                return;
            case 18:
            case 19:
            case 22:
                TextBuffer3 oid = new TextBuffer3();
                this.ecPoint.clear();
                readBytes(oid, readValue(1));
                readMpi(this.ecPoint);
                this.curveId = PgpUtil.decodeCurveId(oid.getBytes());
                if (this.algorithm == 18) {
                    int kdfLen = readValue(1);
                    this.kdfParams.clear();
                    // The length byte is kept as the first byte, so 3 parameter bytes make a total
                    // of 4, which is the only accepted size.
                    this.kdfParams.appendChar((char) kdfLen);
                    readBytes(this.kdfParams, kdfLen);
                    if (this.kdfParams.length() != 4) {
                        throw new SshException(145, "Invalid KDF parameters.");
                    }
                    return;
                }
                return;
            case 25:
                this.ecPoint.clear();
                // These curves store fixed-size raw points: 32 bytes for 25 and 27, 56 for 26, and
                // 57 for 28.
                readBytes(this.ecPoint, 32);
                this.curveId = 5;
                return;
            case 26:
                this.ecPoint.clear();
                readBytes(this.ecPoint, 56);
                this.curveId = 6;
                return;
            case 27:
                this.ecPoint.clear();
                readBytes(this.ecPoint, 32);
                this.curveId = 3;
                return;
            case 28:
                this.ecPoint.clear();
                readBytes(this.ecPoint, 57);
                this.curveId = 4;
                return;
            default:
                // skip key material of an unknown algorithm
                if (this.version == 6) {
                    readBytes(new TextBuffer3(), bodyLen);
                    return;
                }
                return;
        }
    }

    @Override
    public String toString() {
        // A dirty packet is not described, since its fingerprint and fields may be stale.
        if (isChanged()) {
            return "Dirty public key packet.";
        }
        super.toString();
        description.append("\r\n\tKeyId: ");
        TextBuffer3 tmpBuf = new TextBuffer3();
        writeKeyId(tmpBuf);
        PgpUtil.appendHex(tmpBuf.getBytes(), tmpBuf.length(), description);
        description.append("\r\n\tFingerPrint: ");
        tmpBuf.clear();
        appendKeyMaterial(tmpBuf);
        PgpUtil.appendHex(tmpBuf.getBytes(), tmpBuf.length(), description);
        description.append("\r\n\tVersion: ");
        description.append(getVersion());
        description.append("\r\n\tCreated Time: ");
        PgpUtil.appendDate(getCreationTime(), "dd-MMM-yyyy HH:mm:ss", description);
        if (getVersion() == 2 || getVersion() == 3) {
            description.append("\r\n\tExpire Days: ");
            description.append(getExpireDays());
        }
        description.append("\r\n\tAlgorithm: ");
        description.append(PgpUtil.publicKeyAlgorithmName(getAlgorithm()));
        switch (getAlgorithm()) {
            case 1:
            case 2:
            case 3:
                description.append("\r\n\tn: ");
                PgpUtil.appendHex(getModulusN(), getModulusNLength(), description);
                description.append("\r\n\te: ");
                PgpUtil.appendHex(getExponentE(), getExponentELength(), description);
                break;
            case 16:
                description.append("\r\n\tp: ");
                PgpUtil.appendHex(getPrimeP(), getPrimePLength(), description);
                description.append("\r\n\tg: ");
                PgpUtil.appendHex(getGeneratorG(), getGeneratorGLength(), description);
                description.append("\r\n\ty: ");
                PgpUtil.appendHex(getPublicY(), getPublicYLength(), description);
                break;
            case 17:
                description.append("\r\n\tp: ");
                PgpUtil.appendHex(getPrimeP(), getPrimePLength(), description);
                description.append("\r\n\tq: ");
                PgpUtil.appendHex(getPrimeQ(), getPrimeQLength(), description);
                description.append("\r\n\tg: ");
                PgpUtil.appendHex(getGeneratorG(), getGeneratorGLength(), description);
                description.append("\r\n\ty: ");
                PgpUtil.appendHex(getPublicY(), getPublicYLength(), description);
                break;
            case 18:
            case 19:
            case 22:
            case 25:
            case 26:
            case 27:
            case 28:
                description.append("\r\n\tCurve name: ");
                description.append(PgpUtil.curveName(getCurveId()));
                description.append("\r\n\tEC key: ");
                PgpUtil.appendHex(getEcPoint(), getEcPointLength(), description);
                break;
            default:
                description.append("\r\n\tUnsupported public-key algorithm");
                break;
        }
        return description.toText();
    }

    public void copyFromWithVersion(PublicKeyPacket key) {
        // Tags 7 and 5 keep the source body length; other tags copy the header with -1.
        if (key.getTag() == 7 || key.getTag() == 5) {
            super.copyHeader(key, key.getBodyLength());
        } else {
            super.copyHeader(key, -1);
        }
        this.version = key.version;
        this.creationTime = key.creationTime;
        this.expireDays = key.expireDays;
        this.algorithm = key.algorithm;
        // Buffers are appended to rather than replaced, so the target should start out empty.
        this.encodedKey.appendBuffer(key.encodedKey);
        this.modulusN.appendBuffer(key.modulusN);
        this.exponentE.appendBuffer(key.exponentE);
        this.primeP.appendBuffer(key.primeP);
        this.generatorG.appendBuffer(key.generatorG);
        this.publicY.appendBuffer(key.publicY);
        this.primeQ.appendBuffer(key.primeQ);
        this.curveId = key.curveId;
        this.ecPoint.appendBuffer(key.ecPoint);
        this.kdfParams.appendBuffer(key.kdfParams);
    }

    public void copyFields(PublicKeyPacket key) {
        super.copyBaseFields(key);
        this.version = key.version;
        this.creationTime = key.creationTime;
        this.expireDays = key.expireDays;
        this.algorithm = key.algorithm;
        this.encodedKey.appendBuffer(key.encodedKey);
        this.modulusN.appendBuffer(key.modulusN);
        this.exponentE.appendBuffer(key.exponentE);
        this.primeP.appendBuffer(key.primeP);
        this.generatorG.appendBuffer(key.generatorG);
        this.publicY.appendBuffer(key.publicY);
        this.primeQ.appendBuffer(key.primeQ);
        this.curveId = key.curveId;
        this.ecPoint.appendBuffer(key.ecPoint);
        this.kdfParams.appendBuffer(key.kdfParams);
    }
}
