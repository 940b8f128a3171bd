package LorbeVel;

class JweCipher extends AddressBase {

    public void encrypt(byte[] key, byte[] clearText, ResettableContainer encrypted) {
        validateParameters(key, encrypted, true);
        String compression = encrypted.header.getCompression();
        // Compression runs before encryption, so decrypt must decompress only after the tag has
        // been checked.
        if (!ByteUtil.isEmpty(compression))
            clearText = compress(compression, clearText);
        ByteBuffer3 associatedData = new ByteBuffer3();
        // The encoded header is the additional authenticated data, so changing its encoding breaks
        // decryption of anything already produced.
        applyHeaders(encrypted.header, associatedData);
        // GCM takes a 12-byte IV and CBC a 16-byte one; a caller-supplied IV must match that
        // length exactly or encryption is refused.
        int length = encrypted.header.isGcmEncryption() ? 12 : 16;
        if (encrypted.secondBuffer.length() > 0) {
            if (length != encrypted.secondBuffer.length()) {
                throw new ParseException(117, "Invalid IV.");
            }
        } else
            Base64Decoder.fillRandom(encrypted.secondBuffer, length);
        if (encrypted.header.isGcmEncryption()) {
            BlockCipher cipher = new BlockCipher(this, this);
            cipher.setCipherMode(6);
            cipher.setKey(key);
            cipher.setIV(encrypted.secondBuffer.getBytes());
            cipher.setAdditionalData(associatedData.getBytes());
            // A 128-bit tag gives the 16-byte value stored in the fourth buffer.
            cipher.setTagLength(128);
            cipher.setInput(clearText);
            cipher.encrypt();
            encrypted.thirdBuffer.setBytes(cipher.getOutput());
            encrypted.fourthBuffer.setBytes(cipher.getAuthTag());
        } else if (encrypted.header.isCbcEncryption()) {
            encryptCbcHmac(key, clearText, associatedData, encrypted);
        } else {
            throw new ParseException(103, "Unsupported encryption algorithm.");
        }
    }

    public byte[] decrypt(byte[] key, ResettableContainer encrypted) {
        ByteBuffer3 associatedData = new ByteBuffer3();
        validateParameters(key, encrypted, false);
        applyHeaders(encrypted.header, associatedData);
        byte[] result;
        if (encrypted.header.isGcmEncryption()) {
            try {
                BlockCipher cipher = new BlockCipher(this, this);
                cipher.setCipherMode(6);
                cipher.setKey(key);
                cipher.setIV(encrypted.secondBuffer.getBytes());
                cipher.setAdditionalData(associatedData.getBytes());
                cipher.setAuthTag(encrypted.fourthBuffer.getBytes());
                cipher.setInput(encrypted.thirdBuffer.getBytes());
                cipher.decrypt();
                result = cipher.getOutput();
            } catch (Exception ex) {
                // Any failure here, including a tag mismatch, is reported as the same error 115.
                throw new ParseException(115, "Error decrypting: " + ParseException.describe(ex));
            }
        } else if (encrypted.header.isCbcEncryption()) {
            result = decryptCbcHmac(key, encrypted.secondBuffer.getBytes(), encrypted.thirdBuffer.getBytes(), associatedData, encrypted.fourthBuffer.getBytes());
        } else {
            throw new ParseException(103, "Unsupported decryption algorithm.");
        }
        String compression = encrypted.header.getCompression();
        // Unlike encrypt, this calls length() on the compression value directly, so the header
        // must return an empty string rather than null when there is no compression.
        if (compression.length() > 0)
            result = decompress(compression, result);
        return result;
    }

    private void validateParameters(byte[] key, ResettableContainer encrypted, boolean encrypt) {
        if (!encrypt) {
            if (encrypted.header.isDirect()) {
                if (encrypted.firstBuffer.length() > 0) {
                    throw new ParseException(101, "Error validating JWE parameters. The encrypted key should not be present when using direct encryption.");
                }
            } else if (!encrypted.header.isEcdhEs() && encrypted.firstBuffer.length() <= 0) {
                throw new ParseException(101, "Error validating JWE parameters. The encrypted key is not present.");
            }
            if (encrypted.secondBuffer.length() <= 0) {
                throw new ParseException(101, "Error validating JWE parameters. The IV is not present.");
            }
            if (encrypted.thirdBuffer.length() <= 0) {
                throw new ParseException(101, "Error validating JWE parameters. The cipher text is not present.");
            }
            if (encrypted.fourthBuffer.length() <= 0) {
                throw new ParseException(101, "Error validating JWE parameters. The authentication tag is not present.");
            }
        }
        // This check runs for both directions; the key length must equal the header's key size,
        // e.g. 32 bytes for a 256-bit content key.
        if (key == null || encrypted.header.getKeySize() != key.length) {
            throw new ParseException(101, "Invalid Content Encryption Key (CEK). The size of the key is incorrect or missing.");
        }
    }

    private static void applyHeaders(JweHeader header, ByteBuffer3 result) {
        header.writeTo(result);
    }

    /**
     * Key split: the first half is the MAC key and the second half the AES key, so a 32-byte key
     * gives two 16-byte halves and a 16-byte tag.
     */
    private static void encryptCbcHmac(byte[] key, byte[] plainText, ByteBuffer3 associatedData, ResettableContainer cipher) {
        int keySize = key == null ? 0 : key.length;
        if (keySize != 32 && keySize != 48 && keySize != 64)
            throw new ParseException(106, "Invalid key size.");
        byte[] iv = cipher.secondBuffer.getBytes();
        byte[] al = new byte[8];
        // AL is the AAD length in bits as a big-endian 64-bit value, e.g. 20 bytes of AAD gives
        // 160.
        writeLong(associatedData.length() * 8, al, 0);
        byte[] macKey = firstHalf(key);
        byte[] encKey = secondHalf(key);
        BlockCipher cipher2 = new BlockCipher(null, new Object());
        cipher2.setPaddingMode(0);
        cipher2.setCipherMode(0);
        cipher2.setIV(iv);
        cipher2.setKey(encKey);
        cipher2.setInput(plainText);
        cipher2.encrypt();
        byte[] cipherText = cipher2.getOutput();
        int size = keySize / 2;
        byte[] tag = aesEncrypt(macKey, associatedData.getBytes(), iv, cipherText, al, size);
        // Only the first keySize/2 bytes of the HMAC are kept as the tag.
        cipher.fourthBuffer.setTruncated(tag, size);
        cipher.thirdBuffer.setBytes(cipherText);
    }

    private static byte[] decryptCbcHmac(byte[] key, byte[] iv, byte[] cipherText, ByteBuffer3 associatedData, byte[] authenticationTag) {
        int keySize = key == null ? 0 : key.length;
        if (keySize != 32 && keySize != 48 && keySize != 64)
            throw new ParseException(106, "Invalid key size.");
        // Every check runs and only sets the flag, so padding, length and tag failures all end in
        // one identical error after the full HMAC is computed.
        boolean error = false;
        byte[] macKey = firstHalf(key);
        byte[] encKey = secondHalf(key);
        byte[] al = new byte[8];
        writeLong(associatedData.length() * 8, al, 0);
        BlockCipher cipher = new BlockCipher(null, new Object());
        cipher.setPaddingMode(0);
        cipher.setCipherMode(0);
        cipher.setIV(iv);
        cipher.setKey(encKey);
        cipher.setInput(cipherText);
        try {
            cipher.decrypt();
        } catch (ParseException ex) {
            error = true;
        }
        int size = keySize / 2;
        // A tag of the wrong length is flagged here; a longer one still has only its first size
        // bytes compared below.
        if (authenticationTag.length != size)
            error = true;
        byte[] hmac = aesEncrypt(macKey, associatedData.getBytes(), iv, cipherText, al, size);
        for (int f = 0; f < size; f++) {
            if (hmac[f] != authenticationTag[f])
                error = true;
        }
        if (!error)
            return cipher.getOutput();
        throw new ParseException(115, "Error decrypting: Invalid cipher or tag.");
    }

    private static byte[] firstHalf(byte[] key) {
        byte[] result = new byte[key.length / 2];
        System.arraycopy(key, 0, result, 0, result.length);
        return result;
    }

    private static byte[] secondHalf(byte[] key) {
        byte[] result = new byte[key.length / 2];
        System.arraycopy(key, key.length / 2, result, 0, result.length);
        return result;
    }

    /**
     * The last parameter is the tag size in bytes: 16, 24 or otherwise 32 picks the HMAC variant.
     */
    private static byte[] aesEncrypt(byte[] key, byte[] additionalAuthenticatedData, byte[] initializationVector, byte[] cipherText, byte[] associatedDataSize, int i) {
        HmacSigner sig = new HmacSigner(null, new Object());
        if (i == 16)
            sig.setAlgorithm(13);
        else if (i == 24)
            sig.setAlgorithm(14);
        else
            sig.setAlgorithm(15);
        sig.setEncodeOutput(false);
        sig.setKey(key);
        sig.update(additionalAuthenticatedData, false);
        sig.update(initializationVector, false);
        sig.update(cipherText, false);
        return sig.update(associatedDataSize, true);
    }

    private static byte[] compress(String compression, byte[] bytes) {
        // Only "DEF" is accepted; any other value is rejected rather than passed through.
        if (!compression.equals("DEF"))
            throw new ParseException(102, "Unsupported compression algorithm.");
        CodecPipeline codec = new CodecPipeline(null, new Object());
        codec.setMode(CodecPipeline.MODE_DEFLATE);
        codec.setFlushMode(true);
        codec.setInput(bytes);
        codec.finishOutput();
        return codec.getDigest();
    }

    private static byte[] decompress(String compression, byte[] bytes) {
        if (!compression.equals("DEF"))
            throw new ParseException(102, "Unsupported compression algorithm.");
        try {
            CodecPipeline codec = new CodecPipeline(null, new Object());
            codec.setMode(CodecPipeline.MODE_DEFLATE);
            codec.setFlushMode(true);
            codec.setInput(bytes);
            codec.processInput();
            return codec.getDigest();
        } catch (ParseException ex) {
            throw new ParseException(102, "Cannot decompress plain text: " + ex.getMessage());
        }
    }

    // Writes the value big-endian into 8 bytes starting at the given offset.
    private static void writeLong(long v, byte[] bytes, int i) {
        for (int f = 7; f >= 0; --f) {
            bytes[i + f] = (byte) (v & 255L);
            v >>>= 8;
        }
    }
}
