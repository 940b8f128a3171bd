package LorbeVel;

/**
 * OpenPGP symmetric-key encrypted session key packet with tag 3. Versions 4, 5 and 6 are read, and
 * versions 4 and 6 can be decrypted. Getters call ensureParsed first, so their fields reflect the
 * parsed body.
 */
public class SymmetricKeyEncSessionPacket extends PgpPacket
{
    private int version;
    private byte symmetricAlgorithm;
    private byte aeadAlgorithm;
    private S2K s2k = new S2K();
    private TextBuffer3 encryptedSessionKey = new TextBuffer3();
    private TextBuffer3 aeadTag = new TextBuffer3();

    private TextBuffer3 aeadNonce = new TextBuffer3();

    public SymmetricKeyEncSessionPacket()
    {
        super();
        setTag(3);
        // New packets start as version 4 with no AEAD, so encodeBody takes the version 4 layout
        // until setAeadAlgorithm picks an AEAD mode.
        this.version = 4;
        this.symmetricAlgorithm = 3;
        this.aeadAlgorithm = 0;
    }

    public int getVersion()
    {
        ensureParsed();
        return this.version;
    }

    public void setVersion(int version)
    {
        if( this.version != version )
        {
            this.version = version;
            markChanged();
        }
    }

    public byte getSymmetricAlgorithm()
    {
        ensureParsed();
        return this.symmetricAlgorithm;
    }

    public void setSymmetricAlgorithm(byte algorithm) {
        if( this.symmetricAlgorithm != algorithm ) {
            this.symmetricAlgorithm = algorithm;
            markChanged();
        }
    }

    public S2K getS2K()
    {
        ensureParsed();
        return this.s2k;
    }

    public byte[] getEncryptedSessionKey() {
        ensureParsed();
        return this.encryptedSessionKey.getBytes();
    }

    public int getEncryptedSessionKeyLength() {
        ensureParsed();
        return this.encryptedSessionKey.length();
    }

    public int getAeadAlgorithm() {
        ensureParsed();
        return this.aeadAlgorithm;
    }

    public void setAeadAlgorithm(byte algorithm) {
        if( this.aeadAlgorithm != algorithm ) {
            this.aeadAlgorithm = algorithm;

            // Any nonzero AEAD algorithm forces version 6. Setting it back to 0 keeps the current
            // version, so the packet does not revert to version 4 on its own.
            this.version = this.aeadAlgorithm != 0 ? 6 : this.version;
            markChanged();
        }
    }

    /**
     * Derives the key from the passphrase, then decrypts the stored session key into
     * sessionKey; for version 6 with AEAD and no stored key, encrypts sessionKey instead.
     */
    public void decryptSessionKey(
            String passphrase, TextBuffer4 sessionKey
    ) throws SshException {
        try {
            // The passphrase-derived key is written into sessionKey itself. Every branch below
            // reads the key from there and then replaces it with the real session key.
            byte[] callerKey = StringUtil.subArray(sessionKey.toBytes(), 0, sessionKey.length());
            sessionKey.clear();
            getS2K().deriveKey(sessionKey, passphrase, PgpUtil.keySizeBits(this.symmetricAlgorithm));

            // An empty stored key means the packet is being built rather than parsed. Without AEAD
            // and version 6 nothing is encrypted, and sessionKey is left holding the derived key.
            if (
                    getEncryptedSessionKey() == null || getEncryptedSessionKeyLength() <= 0
            ) {
                if(
                        this.aeadAlgorithm != 0 &&
                                this.version == 6
                ) {
                    int AEAD_LEN = PgpUtil.aeadTagLength(this.aeadAlgorithm);
                    int AEAD_NONCE_LEN = PgpUtil.aeadNonceLength(this.aeadAlgorithm);
                    // A fresh random nonce is drawn on each call, so calling this twice on an
                    // unsaved packet produces a different ciphertext each time.
                    PgpUtil.fillRandom(this.aeadNonce, AEAD_NONCE_LEN);

                    byte[] info = buildAdditionalData();
                    // The KEK is produced by HKDF over the derived key, using the four-byte header
                    // from buildAdditionalData as info and an empty salt. Its length is the cipher
                    // key size in bytes, for example 128 bits gives 16.
                    byte[] prefixInfo = PgpUtil.hkdf(
                            3, info, ConfigurableProcessor.EMPTY_BYTES,
                            sessionKey.toBytes(), PgpUtil.keySizeBits(this.symmetricAlgorithm) / 8
                    );
                    // AEAD to encrypt session key
                    CryptoUtil cryptoUtil = PgpUtil.createAead(
                            this.symmetricAlgorithm, this.aeadAlgorithm, prefixInfo,
                            this.aeadNonce.getBytes(), info, AEAD_LEN,
                            false
                    );
                    byte[] encryptedData = cryptoUtil.encrypt(
                            callerKey, 0, callerKey.length,
                            true
                    );
                    // The AEAD output is ciphertext followed by the tag, and the two are stored
                    // apart to match the packet layout. For example, 32 output bytes with a
                    // 16-byte tag give 16 key bytes and 16 tag bytes.
                    this.encryptedSessionKey.setBytes(StringUtil.subArray(encryptedData, 0, encryptedData.length - AEAD_LEN));
                    this.aeadTag.setBytes(StringUtil.subArray(encryptedData, encryptedData.length - AEAD_LEN, AEAD_LEN));
                    sessionKey.setBytes(callerKey);
                    markChanged();
                }
                return;
            }

            if (version == 4) {
                // Decrypt the session key; its first byte is the symmetric algorithm.
                byte[] decryptedData = PgpUtil.createCipher(
                                this.symmetricAlgorithm, sessionKey.toBytes(),
                                new byte[PgpUtil.blockSizeBits(this.symmetricAlgorithm) / 8],
                                true, 4, 1
                        ).doFinal(
                                getEncryptedSessionKey(), 0, getEncryptedSessionKeyLength(),
                                true
                        );
                // Refresh symmetric algorithm and session key components.
                symmetricAlgorithm = decryptedData[0];
                // The decrypted bytes keep everything after the algorithm byte. Note that
                // decryptedData.length - 1 is passed as the end index to subArray.
                sessionKey.setBytes(StringUtil.subArray(decryptedData, 1, decryptedData.length - 1));
            } else if (version == 6) {
                byte[] info = buildAdditionalData();
                byte[] prefixInfo = PgpUtil.hkdf(
                        3, info, ConfigurableProcessor.EMPTY_BYTES,
                        sessionKey.toBytes(), PgpUtil.keySizeBits(this.symmetricAlgorithm) / 8
                );
                // AEAD to decrypt session key
                CryptoUtil cryptoUtil = PgpUtil.createAead(
                        this.symmetricAlgorithm, this.aeadAlgorithm, prefixInfo,
                        this.aeadNonce.getBytes(), info, PgpUtil.aeadTagLength(this.aeadAlgorithm),
                        true
                );

                // The key is cleared before decrypting, so if decryption throws, sessionKey is
                // left empty rather than holding the derived KEK.
                sessionKey.clear();
                TextBuffer4 newSessionKey = new TextBuffer4();
                // The AEAD decrypt expects the ciphertext and tag joined, in the same order that
                // encrypt produced them.
                newSessionKey.appendBytesLength(getEncryptedSessionKey(), getEncryptedSessionKeyLength());
                newSessionKey.appendBytesLength(this.aeadTag.getBytes(), this.aeadTag.length());

                sessionKey.setBytes(cryptoUtil.decrypt(
                        newSessionKey.toBytes(), 0, newSessionKey.length(),
                        true
                ));
            } else {
                throw new SshException(108,
                        "Unsupport version of Session key Packet.");
            }
        } catch (Exception ex) {
            // All failures, including the unsupported-version error raised above, are rewrapped as
            // error 130.
            throw new SshException(ex,
                    130, PgpUtil.errorText(130));
        }
    }

    @Override
    protected void encodeBody(
            TextBuffer3 buffer
    ) throws SshException
    {
        if( this.version == 4 ) {
            writeValue(buffer, this.version, (int) 1);

            writeValue(buffer, this.symmetricAlgorithm & 0x000000ff, (int) 1);

            this.s2k.write(buffer);

            if( this.encryptedSessionKey.length() >= 0 )
            {
                buffer.append(
                        this.encryptedSessionKey.getBytes(), this.encryptedSessionKey.length()
                );
            }
        } else {
            writeValue(buffer, this.version, 1);

            TextBuffer3 s2kBuffer = new TextBuffer3();
            this.s2k.write(s2kBuffer);
            int s2kSize = s2kBuffer.length();

            // This length byte counts the three one-byte fields (symmetric algorithm, AEAD
            // algorithm, S2K size) plus the S2K and the nonce. The key and tag are not included.
            // decodeBody recovers the nonce length from this same sum.
            int packetLen = 3 + s2kSize + this.aeadNonce.length();
            writeValue(buffer, packetLen, 1);

            writeValue(buffer, this.symmetricAlgorithm, 1);

            writeValue(buffer, this.aeadAlgorithm, 1);

            writeValue(buffer, s2kSize, 1);
            buffer.append(s2kBuffer.getBytes(), s2kBuffer.length());

            buffer.append(this.aeadNonce.getBytes(), this.aeadNonce.length());

            buffer.append(
                    this.encryptedSessionKey.getBytes(), this.encryptedSessionKey.length()
            );
            buffer.append(
                    this.aeadTag.getBytes(), this.aeadTag.length()
            );
        }
    }

    @Override
    protected void decodeBody()
            throws SshException
    {
        this.version = readValue(1);

        if (this.version == 4) {
            this.symmetricAlgorithm = (byte) readValue(1);
            readS2K(this.s2k);
            this.encryptedSessionKey.clear();
            readToEnd(this.encryptedSessionKey);
        } else if( this.version == 5 || this.version == 6) {
            // Versions 5 and 6 are parsed with the same layout. Only AEAD IDs 2 and 3 are
            // accepted.
            int packetSize = readValue(1);
            this.symmetricAlgorithm = (byte) readValue(1);
            this.aeadAlgorithm = (byte) readValue(1);

            if(
                    this.aeadAlgorithm != 2
                            && this.aeadAlgorithm != 3
            ) {
                throw new SshException(
                        108,
                        "Do not support AEAD Algorithm ID " + this.aeadAlgorithm
                );
            }

            int s2kSize = readValue(1);
            readS2K(this.s2k);

            // For example, a size of 20 with a 4-byte S2K leaves a 13-byte nonce.
            int aeadNonceLen = packetSize - 3 - s2kSize;
            if (s2kSize < 0 || aeadNonceLen < 0) {
                throw new SshException(
                        108,
                        "Invalid length in symmetric key encrypted session key packet."
                );
            }
            this.aeadNonce.clear();
            readBytes(this.aeadNonce, aeadNonceLen);

            TextBuffer3 aeadBuffer = new TextBuffer3();
            // The rest of the body is the encrypted key followed by the tag, whose length depends
            // on the AEAD algorithm.
            readToEnd(aeadBuffer);

            int aeadSkLen = aeadBuffer.length() - PgpUtil.aeadTagLength(this.aeadAlgorithm);
            if (aeadSkLen < 0) {
                throw new SshException(
                        108,
                        "Invalid length in symmetric key encrypted session key packet."
                );
            }
            this.encryptedSessionKey.setBytes(aeadBuffer.getBytes(), aeadSkLen);
            this.aeadTag.setBytes(aeadBuffer.getBytesFrom(aeadSkLen));
        } else {
            TextBuffer3 text = new TextBuffer3();
            text.setText("Do not support version ");
            text.append(this.version);
            text.append(" symmetric key encrypted session key packet.");
            throw new SshException(
                    108, text.getText()
            );
        }
    }

    private byte[] buildAdditionalData() {
        // additional data for KDF and AEAD
        byte[] ad = new byte[4];
        // The first byte is the packet tag in new-format header form, 0xC0 | tag, which is 0xC3
        // for tag 3. The same four bytes serve as the HKDF info and the AEAD associated data.
        ad[0] = (byte)(0xC0 | getTag());
        ad[1] = (byte)this.version;
        ad[2] = this.symmetricAlgorithm;
        ad[3] = this.aeadAlgorithm;
        return ad;
    }

    @Override
    public String toString()
    {
        // The base toString fills this.description, and the lines below append to it.
        super.toString();
        int version = getVersion();

        this.description.append("\r\n\tVersion: ");
        this.description.append(version);

        this.description.append("\r\n\tSymmetric Algorithm: ");
        this.description.append(PgpUtil.symmetricAlgorithmName(getSymmetricAlgorithm()));

        this.description.append("\r\n\tS2K: ");
        this.description.append(this.s2k.toString());

        this.description.append("\r\n\tEncrypted Session Key: ");
        PgpUtil.appendHex(
                getEncryptedSessionKey(), getEncryptedSessionKeyLength(),
                this.description
        );

        if( version > 4 ) {
            this.description.append("\r\n\tAEAD algorithm: ");
            this.description.append(PgpUtil.aeadAlgorithmName(getAeadAlgorithm()));

            this.description.append("\r\n\tAEAD Nonce: ");
            PgpUtil.appendHex(
                    this.aeadNonce.getBytes(), this.aeadNonce.length(),
                    this.description
            );

            this.description.append("\r\n\tAEAD Tag: ");
            PgpUtil.appendHex(
                    this.aeadTag.getBytes(), this.aeadTag.length(),
                    this.description
            );
        }

        return this.description.getText();
    }
}
