package LorbeVel;

/**
 * IDEA in CBC mode with 8-byte blocks. There are 52 subkeys: 6 for each of the 8 rounds plus 4 for
 * the output transformation.
 */
class IdeaCbcCipher extends BlockCipherMode {
    private short[] subkeys;

    IdeaCbcCipher(byte userKey[], byte iv[], int macLen, int keyLen, int tagLen) {
        super(iv, 8, 8, macLen, keyLen, tagLen);
        subkeys = new short[52];
        // Modes 3, 4 and 6 use the forward key schedule. All other modes use the inverse schedule.
        if (mode == 4 || mode == 3 || mode == 6)
            IdeaKeyUtil.expandKey(userKey, subkeys);
        else
            IdeaKeyUtil.expandInverseKey(userKey, subkeys);
        keyReady = true;
        blockReady = true;
    }

    @Override
    protected void encryptBlock() throws Exception {
        // Transforms the iv buffer in place using the prepared subkeys.
        IdeaKeyUtil.cryptBlock(iv, subkeys);
    }
}
