package LorbeVel;

/**
 * Per-connection TLS/SSL state; isServer decides which side's keys, labels and records map to read
 * versus write.
 */
public class TlsState
{
    public byte[] clientWriteIv;
    public byte[] serverWriteIv;
    public byte[] certificateData;
    public byte[] sessionTicket;

    public Certificate2 writeRecord;
    public Certificate2 readRecord;

    public boolean isServer = true;
    public boolean isLocked = false;

    public int sequenceNumber;
    public int epoch;
    public int[] curveIds = null;
    public short version;

    public byte[] sessionHash;
    public byte[] verifyData;
    public byte[] clientWriteKey;
    public byte[] serverWriteKey;
    public byte[] sessionId;
    public boolean useExtendedMaster;
    public byte[] keyBlock;
    public byte[] exporterSecret;
    public byte[] clientRandom;
    public byte[] serverRandom;
    public byte[] masterSecret;
    public byte[] clientMacKey;
    public byte[] serverMacKey;
    public byte[] pskIdentity;
    public short cipherSuite;
    public int hashAlgorithm;
    public int recordSize;
    public byte[] finishedKey;
    public CommandContext readParams;
    public CommandContext writeParams;
    public DhAgreement pendingState;
    private boolean hasBuffer;
    private RsaKeyPacket buffer;

    static private RsaKeyPacket sharedBuffer;

    private static Object lock;
    private static boolean initialized;

    static 
    {
        lock = new Object();
        initialized = false;
    }

    /**
     * The version checks compare against the wire encodings: 0x0300 is SSL 3.0, 0x0301 TLS 1.0,
     * 0x0302 TLS 1.1, 0x0303 TLS 1.2, 0x0304 TLS 1.3.
     */
    public boolean isSsl3()
    {
        return version == 0x0300;
    }

    public boolean isTls10OrLater()
    {
        return version >= 0x0301;
    }

    /**
     * version is a signed short, so DTLS 1.2 (0xFEFD) reads as negative and fails the >= test;
     * masking with 0xFFFF is what lets it match.
     */
    public boolean isTls11OrLater()
    {
        // 0xFEFD = DTLS 1.2
        return version >= 0x0302 || (version & 0xFFFF) == 0xFEFD;
    }

    public boolean isTls12()
    {
        return version == 0x0303;
    }

    public boolean isTls13()
    {
        return isTls13Version(version);
    }

    public CipherSuite getParams(boolean write)
    {
        if (write)
            return writeParams.handle;

        return readParams.handle;
    }

    /**
     * Both "active" checks return the isClosed() result of the matching context unchanged.
     */
    public boolean isWriteCipherActive()
    {
        return writeParams.isClosed();
    }

    public boolean isReadCipherActive()
    {
        return readParams.isClosed();
    }

    public TlsState()
    {
        readParams = new CommandContext();
        writeParams = new CommandContext();
        isServer = true;

        isLocked = false;
        readRecord = null;
        hasBuffer = false;
        hashAlgorithm = 0;
        curveIds = null;
    }

    public void setBuffer(RsaKeyPacket rsaKeyPacket)
    {
        buffer = rsaKeyPacket;
        hasBuffer = true;
    }

    /**
     * Priority order: a pending agreement wins, then the fixed 512 for large records, then the
     * record size for this side; any exception, such as a null record, yields 0.
     */
    public int getMaxFragmentLength()
    {
        if (pendingState != null)
            return pendingState.getBitLength();

        if (this.isLargeRecordEnabled())
            return 512;

        try
        {
            return this.isServer ? this.readRecord.getSize() : this.writeRecord.getSize();
        }
        catch (Exception ignored)
        {
        }

        return 0;
    }

    /**
     * The key pair goes to the write context for a server and to the read context for a client, so
     * the caller passes keys in one fixed order for both roles.
     */
    public void setWriteKeys(byte[] bArray1, byte[] bArray2) throws InvalidInputException
    {
        if (this.isServer)
        {
            this.writeParams.sendPair(bArray1, bArray2);
            return;
        }

        this.readParams.sendPair(bArray1, bArray2);
    }

    public void setReadKeys(byte[] bArray1, byte[] bArray2) throws InvalidInputException
    {
        if (this.isServer)
        {
            this.readParams.sendPair(bArray1, bArray2);
            return;
        }

        this.writeParams.sendPair(bArray1, bArray2);
    }

    /**
     * The first argument is the server's write side for a server and the client's read side for a
     * client; setMacSecrets uses the same mapping.
     */
    public void setCipherKeys(byte[] bArray1, byte[] bArray2) throws InvalidInputException
    {
        if (this.isServer)
        {
            this.readParams.send(bArray2);
            this.writeParams.send(bArray1);
            return;
        }

        this.readParams.send(bArray1);
        this.writeParams.send(bArray2);
    }

    public void setMacSecrets(byte[] bArray1, byte[] bArray2) throws InvalidInputException
    {
        if (this.isServer)
        {
            this.readParams.sendRaw(bArray2);
            this.writeParams.sendRaw(bArray1);
            return;
        }

        this.readParams.sendRaw(bArray1);
        this.writeParams.sendRaw(bArray2);
    }

    static public boolean isTls13Version(int i)
    {
        return i == 0x0304;
    }

    /** SSL 3.0 to TLS 1.3 (0x0300 to 0x0304), DTLS 1.0 (0xFEFF) and DTLS 1.2 (0xFEFD). */
    static public boolean isKnownVersion(short version)
    {
        int v = version & 0xFFFF;
        return (v >= 0x0300 && v <= 0x0304) || v == 0xFEFF || v == 0xFEFD;
    }

    public void updateHashAlgorithm()
    {
        hashAlgorithm = readParams.handle.usableFor(version);
    }

    /**
     * hashAlgorithm 0 is the MD5+SHA1 pair, 1 SHA-256, 2 SHA-384; any other value throws.
     */
    public byte[] computeVerifyHash(byte[] bArray) throws InvalidInputException
    {
        switch (this.hashAlgorithm)
        {
            case 0:
                return CryptoUtil.digest("MD5SHA1", bArray);

            case 1:
                return CryptoUtil.digest("SHA256", bArray);

            case 2:
                return CryptoUtil.digest("SHA384", bArray);
        }

        throw new SshException(276, "Unsupported TLS version.");
    }

    /**
     * Layout is 64 bytes of 0x20, the context label, one zero byte, then the transcript hash, as
     * in the TLS 1.3 CertificateVerify input.
     */
    public byte[] computeSignatureHash(byte[] bArray, boolean forVerify) throws InvalidInputException
    {
        byte[] bArray2 = this.computeVerifyHash(bArray);
        ByteBuilder bb = new ByteBuilder();

        for (int i = 0; i < 64; i++)
        {
            bb.append((byte)0x20);
        }

        // The label names who signed: when verifying, it is the peer's label, and when signing,
        // our own.
        if (this.isServer)
        {
            if (forVerify)
                bb.append(TlsLabels.clientCertVerifyContext);
            else
                bb.append(TlsLabels.serverCertVerifyContext);
        }
        else
        {
            if (forVerify)
                bb.append(TlsLabels.serverCertVerifyContext);
            else
                bb.append(TlsLabels.clientCertVerifyContext);
        }

        bb.append((byte)0);
        bb.append(bArray2);

        return bb.build();
    }

    /**
     * With forReceiving the label is the peer's, so a server expects the client label; otherwise
     * it is our own.
     */
    public byte[] getSenderLabel(boolean forReceiving)
    {
        if (forReceiving)
        {
            if (this.isSsl3())
                return this.isServer ? TlsLabels.ssl3ClientSender : TlsLabels.ssl3ServerSender;
            else
                return this.isServer ? TlsLabels.clientFinishedLabel : TlsLabels.serverFinishedLabel;
        }

        if (this.isSsl3())
            return this.isServer ? TlsLabels.ssl3ServerSender : TlsLabels.ssl3ClientSender;
        else
            return this.isServer ? TlsLabels.serverFinishedLabel : TlsLabels.clientFinishedLabel;
    }

    /**
     * Copies references only, so both states share the arrays and records; key material and cipher
     * contexts are not copied.
     */
    public void copyFrom(TlsState tlsState)
    {
        verifyData = tlsState.verifyData;
        cipherSuite = tlsState.cipherSuite;
        isLocked = tlsState.isLocked;
        curveIds = tlsState.curveIds;
        sessionHash = tlsState.sessionHash;
        buffer = tlsState.buffer;
        hasBuffer = tlsState.hasBuffer;
        writeRecord = tlsState.writeRecord;
        readRecord = tlsState.readRecord;
        version = tlsState.version;
        sessionTicket = tlsState.sessionTicket;
        sessionId = tlsState.sessionId;
        hashAlgorithm = tlsState.hashAlgorithm;
    }

    public boolean isLargeRecordEnabled()
    {
        if (this.readParams.handle.isWeak())
        {
            if (this.writeRecord != null)
                return this.writeRecord.getSize() > 0x200;

            return true;
        }

        return false;
    }

    /**
     * Double-checked lazy creation under lock. Because initialized is not volatile, a thread that
     * skips the lock can see initialized true before sharedBuffer is visible to it.
     */
    public static RsaKeyPacket getSharedBuffer() throws Exception
    {
        if (!initialized)
        {
            synchronized (lock)
            {
                if (!initialized)
                {
                    sharedBuffer = CryptoUtil.createKeyPacket(0x200);
                    initialized = true;
                }
            }
        }

        return sharedBuffer;
    }

    /**
     * An empty bArray2 leaves the secret as bArray3 alone; otherwise bArray2 is placed in front of
     * it.
     */
    public byte[] computeMacWithSecret(byte[] bArray, byte[] bArray2, byte[] bArray3, int i) throws Exception
    {
        byte[] finalSecret = bArray3;
        if (bArray2.length > 0)
        {
            finalSecret = TlsLabels.concat(bArray2, bArray3);
        }
        return this.computePrf(bArray, finalSecret, i);
    }

    /**
     * SSL 3 always takes its own PRF; TLS 1.2 picks the PRF by hashAlgorithm, and anything else
     * falls back to the TLS 1.0 PRF.
     */
    public byte[] computePrf(byte[] bArray, byte[] bArray2, int count) throws Exception
    {
        if (this.isSsl3())
        {
            return PrfFunctions.ssl3Prf(bArray, bArray2, count);
        }

        if (this.hashAlgorithm == 1)
        {
            return PrfFunctions.tls12Sha256(bArray, bArray2, count);
        }

        if (this.hashAlgorithm == 2)
        {
            return PrfFunctions.tls12Sha384(bArray, bArray2, count);
        }

        return PrfFunctions.tls10Prf(bArray, bArray2, count);
    }

    /**
     * Once setBuffer has run, this packet replaces readRecord; a new CryptoUtil is set up on every
     * call.
     */
    public byte[] decryptRecord(byte[] encrypted) throws Exception
    {
        if (hasBuffer)
        {
            CryptoUtil cryptoUtil = new CryptoUtil();
            cryptoUtil.init(buffer);
            return cryptoUtil.decrypt(encrypted);
        }

        return RecordCodec.decryptWith(readRecord, encrypted);
    }

    public byte[] encryptRecord(byte[] data) throws Exception
    {
        if (hasBuffer)
        {
            CryptoUtil cryptoUtil = new CryptoUtil();
            cryptoUtil.init(buffer);
            return cryptoUtil.encrypt(data);
        }

        return RecordCodec.encryptWith(writeRecord, data);
    }

    public boolean verifySignature(byte[] signature, byte[] data, String hashName, boolean bPss) throws Exception
    {
        return RecordCodec.verifyWith(readRecord, data, signature, hashName, bPss, -1, true);
    }

    public byte[] signData(byte[] data, String hashName, boolean bPss) throws InvalidInputException
    {
        return RecordCodec.signWith(writeRecord, data, hashName, bPss, true, 1);
    }

    /**
     * Removes a single leading zero byte only; {0,0,5} becomes {0,5}. An empty array throws.
     */
    static public byte[] stripLeadingZero(byte[] bArray)
    {
        if (bArray[0] == 0)
        {
            byte[] bArray2 = new byte[bArray.length - 1];
            System.arraycopy(bArray, 1, bArray2, 0, bArray2.length);
            return bArray2;
        }

        return bArray;
    }

    /**
     * 0x0804 to 0x0806 are the rsa_pss_rsae SHA-256, SHA-384 and SHA-512 codes, and they count
     * only under TLS 1.3.
     */
    public boolean isRsaPssAlgorithm(int sigAlg)
    {
        return isTls13() && (sigAlg == 0x0804 || sigAlg == 0x0805 || sigAlg == 0x0806);
    }
}
