package LorbeVel;

/**
 * Cipher mode with 8-byte blocks that encrypts the inherited buffer with its
 * own key schedule, set up once at construction.
 */
class ByteBlockCipher extends BlockCipherMode2 {

    private Keystream buffer2 = new Keystream();

    ByteBlockCipher(byte[] key, byte[] initialCounter, int shiftAmount, int counterBytes) {
        // Block size, segment and output width are all 8 bytes.
        super(initialCounter, 8, 8, shiftAmount, counterBytes, 8);

        buffer2.setKey(key);

        // The flags are set only after the key schedule is loaded, so the mode is never ready
        // without a key.
        finished = true;
        ready = true;
        valid = true;
    }

    @Override protected void encryptBlock() throws Exception {
        CipherCore.encrypt(iv, buffer2);
    }
}
