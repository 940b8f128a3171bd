package LorbeVel;

import java.util.Vector;

/**
 * Reads a BCFKS key store: verifies its integrity MAC, decrypts the store
 * with AES-CCM and collects the certificates and private keys it contains.
 */
class  BcfksKeyStore
{
    public Vector certificates = new Vector();
    public Vector privateKeys = new Vector();
    public byte[] storedData = ConfigurableProcessor.EMPTY_BYTES;

    public PrivateKeyEntry privateKeyEntry = null;
    public KeyContainer keyChain = null;

    private String storePassword = "";
    private String keyAlgorithmOid = "";

    /**
     * This loads the cert and private key data, a password is required to check the mac of the object.
     * @param data The data.
     * @param password The password.
     * @throws SshException When the data is corrupt.
     */
    public void load(byte[] data, String password)
        throws SshException
    {
        // Empty or null input leaves the store unchanged without an error.
        if (data == null || data.length == 0)
        {
            return;
        }
        DerOutput decoder;
        // The password must be set before any key derivation, because every derived key is salted
        // with it.
        this.storePassword = password;

        decoder = new DerOutput(data);
        decoder.enter();
        // The outer sequence needs at least the protected store and the integrity block.
        if (decoder.size() < 2)
        {
            throw new SshException(447, "No more data.");
        }
        decoder.get(0).enter();

        if (decoder.get(0).size() != 2)
        {
            throw new SshException(447, "No more data.");
        }
        AlgorithmIdentifier algo = new AlgorithmIdentifier();
        algo.decode(decoder.get(0).get(0).getEncoded());
        // The store, each private key and each secret key must use the same protection algorithm;
        // anything else is rejected.
        if (!algo.algorithm.oid.equals("1.2.840.113549.1.5.13"))
        {
            throw new SshException("BCFKS KeyStore cannot recognize protection algorithm.");
        }

        decoder.get(0).get(1).enter();
        byte[] storeData = decoder.get(0).get(1).readBytes();

        decoder.get(1).enter();
        if (decoder.get(1).size() != 3)
        {
            throw new SshException(447, "No more data.");
        }
        AlgorithmIdentifier digestAlgo = new AlgorithmIdentifier();
        digestAlgo.decode(decoder.get(1).get(0).getEncoded());
        String digestAlgoOid = digestAlgo.algorithm.oid;
        AlgorithmIdentifier macAlgo = new AlgorithmIdentifier();
        macAlgo.decode(decoder.get(1).get(1).getEncoded());
        decoder.get(1).get(2).enter();
        byte[] digest = decoder.get(1).get(2).readBytes();
        // The MAC covers the encoded protected store element and is checked before anything is
        // decrypted, so a wrong password fails here.
        byte[] hmac = computeHmac(decoder.get(0).data, digestAlgoOid, macAlgo);
        // If computeHmac failed it returns null, which never matches, so any failure is reported
        // as corruption.
        if (!ByteUtil.areEqual(digest, hmac))
        {
            throw new SshException("BCFKS KeyStore corrupted: MAC calculation failed.");
        }


        // Each kind of content derives its own key: the type label is appended to the password
        // before derivation.
        byte[] decryptedData = decryptAesCcm(storeData, "STORE_ENCRYPTION", algo.parameters);
        if (decryptedData == null)
        {
            throw new SshException("Decrypted failed.");
        }

        DerOutput ekpBuf = new DerOutput(decryptedData);
        ekpBuf.enter();
        // Version and the two time fields are read for format validation only; their values are
        // not kept.
        ekpBuf.get(0).readInt();

        ByteUtil.decodeTime(ekpBuf.get(2).readBytes());
        ByteUtil.decodeTime(ekpBuf.get(3).readBytes());

        ekpBuf.get(4).enter();
        for (int i = 0; i < ekpBuf.get(4).size(); i++)
        {
            ekpBuf.get(4).get(i).enter();
            loadEntry(ekpBuf.get(4).get(i));
        }

        // The raw input is kept only after every entry has loaded successfully.
        this.storedData = data;

        // The first certificate and first private key are used; a store without certificates is
        // rejected.
        privateKeyEntry = certificates.size() == 0? null: new PrivateKeyEntry((ExtendedCertOrCert)certificates.get(0));
        if(privateKeyEntry==null){
            throw new SshException("error"); 
        }
        keyChain= new KeyContainer();
        CertUtil.attach(keyChain,
                        (String)privateKeys.get(0));
    }

    private void loadEntry(DerOutput entryBuf)
        throws SshException
    {
        int i = entryBuf.get(0).readInt();
        ByteUtil.decodeUtf8(entryBuf.get(1).readBytes());
        ByteUtil.decodeTime(entryBuf.get(2).readBytes());
        ByteUtil.decodeTime(entryBuf.get(3).readBytes());
        byte[] data0 = entryBuf.get(4).readBytes();
        String hql = "";
        // An optional sixth field is read but not kept.
        if (entryBuf.size() == 6)
        {
            ByteUtil.decodeUtf8(entryBuf.get(5).readBytes());
        }
        // Types 1 and 3 hold a private key with its certificate chain, 2 and 4 a secret key; any
        // other type is an error.
        if (i == 1 || i == 3)
        {
            DerOutput keyCert = new DerOutput(data0);
            keyCert.enter();

            keyCert.get(0).enter();
            loadPrivateKey(keyCert.get(0));

            keyCert.get(1).enter();
            for (int j = 0; j < keyCert.get(1).size(); j++)
            {
                ExtendedCertOrCert cert = new ExtendedCertOrCert();
                cert.setChoice(keyCert.get(1).get(j).getEncoded());
                certificates.add(cert);
            }
        }
        else
        {
            if (i != 2 && i != 4)
            {
                throw new SshException(
                    "BCFKS KeyStore unable to recover secret key: type not recognized");
            }
            DerOutput skb = new DerOutput(data0);
            skb.enter();
            loadSecretKey(skb);
        }
    }

    private void loadSecretKey(DerOutput secKeyBuf)
        throws SshException
    {
        AlgorithmIdentifier algo = new AlgorithmIdentifier();
        algo.decode(secKeyBuf.get(0).getEncoded());
        if (!algo.algorithm.oid.equals("1.2.840.113549.1.5.13"))
        {
            throw new SshException("BCFKS KeyStore cannot recognize protection algorithm.");
        }

        byte[] encodedKey = decryptAesCcm(secKeyBuf.get(1).readBytes(), "SECRET_KEY_ENCRYPTION", algo.parameters);

        DerOutput encK = new DerOutput(encodedKey);
        // The secret key is decoded to check its structure; nothing from it is stored.
        encK.skipSequence();

        encK.get(0).readOid();

        encK.get(1).readBytes();
    }

    private void loadPrivateKey(DerOutput pkBuf)
        throws SshException
    {
        AlgorithmIdentifier algo = new AlgorithmIdentifier();
        algo.decode(pkBuf.get(0).getEncoded());
        if (!algo.algorithm.oid.equals("1.2.840.113549.1.5.13"))
        {
            throw new SshException("BCFKS KeyStore cannot recognize protection algorithm.");
        }

        byte[] encKeyBuf = decryptAesCcm(pkBuf.get(1).readBytes(), "PRIVATE_KEY_ENCRYPTION", algo.parameters);

        PrivateKeyInfo keyInfo = new PrivateKeyInfo();
        keyInfo.decode(encKeyBuf);
        // The algorithm of the last loaded private key wins.
        keyAlgorithmOid = keyInfo.info.algorithm.oid;
        // Private keys are kept as PEM text in load order.
        privateKeys.add(ByteUtil.toPem(keyInfo.getEncoded(), "PRIVATE KEY"));
    }

    private byte[] computeHmac(byte[] storeData, String digestAlgoOid, AlgorithmIdentifier macAlgo)
    {
        String id = macAlgo.algorithm.oid;
        Object mac = null;
        int defaultIterations = 0;
        AlgorithmIdentifier pbeAlgo = new AlgorithmIdentifier();

        if (!id.equals("1.2.840.113549.1.5.12"))
        {
            throw new SshException("BCFKS KeyStore: unrecognized MAC PBKD.");
        }
        DerOutput pbe = new DerOutput(macAlgo.parameters.getEncoded());
        pbe.skipSequence();
        byte[] salt = pbe.get(0).readBytes();
        int iterations = pbe.get(1).readInt();
        // Without an explicit length the key length is 0, leaving the size to the derivation
        // routine.
        int keyLength = defaultIterations;
        // Three parameters mean salt, iterations and algorithm; four add an explicit key length
        // before the algorithm.
        if (pbe.size() == 3)
        {
            pbeAlgo.decode(pbe.get(2).getEncoded());
        }
        else if (pbe.size() == 4)
        {
            keyLength = pbe.get(2).readInt();
            pbeAlgo.decode(pbe.get(3).getEncoded());
        }

        try
        {
            if (digestAlgoOid.equals("1.2.840.113549.2.11"))
            {
                return CryptoUtil.hmac("HMACSHA512",
                    computeMacWithPbe("INTEGRITY_CHECK", salt, iterations, keyLength,
                    pbeAlgo.algorithm.oid), storeData);
            }
            throw new SshException("HMAC algorithm \"" + digestAlgoOid
                + "\" is not supported.");
        }
        catch (Exception e)
        {
            // Every failure, including an unsupported digest, yields null, which the caller treats
            // as a MAC mismatch.
            return null;
        }
    }

    /**
     * Decrypts data with AES-CCM; the key is derived from the store password
     * with the parameters given in encParams.
     */

    private byte[] decryptAesCcm(byte[] encData,
        String storeDataType, Asn1Element encParams)
    {
        AlgorithmIdentifier algo;
        byte[] encParamsSalt = null;
        int iterations = 0;
        byte[] pdefault = null;
        // Defaults of 32 key bytes and a 12 tag length apply when the parameters do not override
        // them.
        int keyLength = 32;
        byte[] encDataKeyKey = null;
        int taglen = 12;
        byte[] decData;


        algo = new AlgorithmIdentifier();
        DerOutput substitute = new DerOutput(encParams.getEncoded());
        substitute.skipSequence();

        // The first element holds the key derivation parameters, the second the cipher nonce and
        // tag length.
        if ((substitute.get(0)).get(0).readOid().equals("1.2.840.113549.1.5.12"))
        {
            pdefault = (substitute.get(0).get(1)).get(0).readBytes();
            iterations = (substitute.get(0).get(1)).get(1).readInt();
            if ((substitute.get(0).get(1)).size() == 3)
            {
                algo.decode(
                    ((substitute.get(0).get(1))).get(2).getEncoded());
            }
            else if ((substitute.get(0).get(1)).size() == 4)
            {
                keyLength = (substitute.get(0).get(1)).get(2).readInt();
                algo.decode(
                    (substitute.get(0).get(1)).get(3).getEncoded());
            }
        }

        if ((substitute.get(1)).get(0).readOid().equals("2.16.840.1.101.3.4.1.47"))
        {
            encDataKeyKey = (substitute.get(1).get(1)).get(0).readBytes();
            taglen = (substitute.get(1).get(1)).get(1).readInt();
        }

        // Uses the same password-plus-label derivation as the MAC, keyed by the content type.
        byte[] exception = computeMacWithPbe(storeDataType, pdefault, iterations, keyLength, algo.algorithm.oid);

        try
        {
            CryptoUtil obj = new CryptoUtil();
            obj.init("aes-ccm", exception, encDataKeyKey, true,
                2, 1);
            byte[] aad = new byte[0];
            obj.setNonce(encDataKeyKey, taglen, aad);
            decData = obj.doFinal(encData, 0, encData.length,
                true);
        }
        catch (Exception ex)
        {
            // Any decryption failure, including a tag mismatch, returns null instead of throwing.
            return null;
        }

        return decData;
    }

    private byte[] computeMacWithPbe(
        String pass,
        byte[] salt,
        int iterations,
        int keySize,
        String oid)
    {
        byte[] digest = null;
        // The derivation input is the store password followed by the label, both in the encoding
        // of toBcfksBytes.
        byte[] prepSalt = toBcfksBytes(storePassword);
        byte[] bcfksPassword = toBcfksBytes(pass);
        byte[] combinedSalt = new byte[prepSalt.length + bcfksPassword.length];
        System.arraycopy(prepSalt, 0, combinedSalt, 0, prepSalt.length);
        System.arraycopy(bcfksPassword, 0, combinedSalt, prepSalt.length, bcfksPassword.length);

        if (oid.equals("1.2.840.113549.2.11"))
        {
            try
            {
                return CryptoUtil.deriveKey("HMACSHA512", combinedSalt, salt, iterations, keySize);
            }
            catch (Exception e)
            {
                return null;
            }
        }
        else if (oid.equals("2.16.840.1.101.3.4.2.16"))
        {
            try
            {
                return CryptoUtil.deriveKey("HMACSHA3_512", combinedSalt, salt, iterations, keySize);
            }
            catch (Exception e)
            {
                return null;
            }
        }

        // An unrecognized digest returns null, which makes the following decryption or MAC fail.
        return digest;
    }

    /**
     * Encodes each char as two big-endian bytes followed by two zero bytes; "ab" becomes 00 61 00
     * 62 00 00. An empty string gives an empty array without terminator.
     */
    public static byte[] toBcfksBytes(String pass)
    {
        if (pass.length() > 0)
        {
            byte[] bcfksBytes = new byte[(pass.length() + 1) * 2];

            for (int i = 0; i != pass.length(); i++)
            {
                bcfksBytes[i * 2] = (byte)(((int)pass.charAt(i)) >>> 8);
                bcfksBytes[i * 2 + 1] = (byte)pass.charAt(i);
            }
            return bcfksBytes;
        }
        else
        {
            return new byte[0];
        }
    }
}
