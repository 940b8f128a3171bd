package LorbeVel;

/**
 * Keyed running-sum byte transform whose state table carries over between calls.
 */
class ByteShuffleCipher
{
    int index = 1;
    byte[] table = new byte[256];

    private void reset() {
        for (int i = 0; i < 256; i++)
            table[i] = 0;
    }

    /**
     * Reset the obfuscation state.
     */
    public void clearState() {
        // Reset the state. The key is unchanged.
        reset();
    }

    /**
     * Transform a buffer in place.
     *
     * @param inData the buffer to transform
     * @param inLen the number of bytes to transform
     * @param forEncryption selects the direction of the transform
     * @return number of bytes transformed
     */
    public int transform(byte[] inData, int inLen, boolean forEncryption) {
        byte[] data = inData;

        if ( forEncryption )
            decryptBlock(table, index, data, inLen);
        else
            encryptBlock(table, index, data, inLen);

        return inLen;
    }

    /**
     * Set the obfuscation key.
     *
     * @param key the key
     */
    public void setKey(byte[] key) {
        if ( key != null && key.length > 0 )
            index = ((key[0] & 0xFF) + 1);
    }

    private static void decryptBlock(byte[] key, int keyLen, byte[] block, int blockLen) {
        byte[] oldKey = new byte[256];

        copyBytes(oldKey, 0, key, 0, keyLen);

        int blockIndex = 0;
        int keyIndex = 0;
        while (blockIndex < blockLen) {
            for (keyIndex = 0; keyIndex < keyLen && blockIndex < blockLen; blockIndex++, keyIndex++) {
                byte temp = block[blockIndex];
                block[blockIndex] -= oldKey[keyIndex];
                oldKey[keyIndex] = temp;
            }
        }

        if (keyIndex == keyLen)
            keyIndex = 0;

        copyBytes(key, 0, oldKey, keyIndex, keyLen - keyIndex);
        copyBytes(key, keyLen - keyIndex, oldKey, 0, keyIndex);
    }

    private static void copyBytes(byte[] dst, int dp, byte[] src, int sp, int cnt)
    {
        for (int i = 0; i < cnt; i++)
            dst[dp + i] = src[sp + i];
    }

    private static void encryptBlock(byte[] key, int keyLen, byte[] block, int blockLen) {
        byte[] oldKey = new byte[256];
        int keyIndex = 0;

        copyBytes(oldKey, 0, key, 0, keyLen);

        int blockIndex = 0;
        while (blockIndex < blockLen) {
            for (keyIndex = 0; keyIndex < keyLen && blockIndex < blockLen; blockIndex++, keyIndex++) {
                oldKey[keyIndex] = block[blockIndex] = (byte) (oldKey[keyIndex] + block[blockIndex] & 255);
            }
        }

        if (keyIndex == keyLen)
            keyIndex = 0;

        copyBytes(key, 0, oldKey, keyIndex, keyLen - keyIndex);
        copyBytes(key, keyLen - keyIndex, oldKey, 0, keyIndex);
    }
}
