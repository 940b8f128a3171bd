package LorbeVel;

/**
 * The XTEA decryptor of AesCipherSpec, the counterpart of KeyedCipher: the block is deciphered in
 * the block modes, while CFB, OFB and CTR run the cipher forwards for their keystream.
 */
class KeyedDecipher extends BlockCipherMode2 {
    private int[] keyBuffer = new int[4];
    private int rounds;
    private int offset;

    KeyedDecipher(byte[] key, byte[] iv, int mode, int padding, int rounds, int offset, int feedbackSize) {
        super(iv, 8, 8, mode, padding, feedbackSize);
        XteaCipher.toIntArray(key, this.keyBuffer);
        this.rounds = rounds;
        this.offset = offset;
        this.decrypting = true;
        this.encrypting = false;
        this.keyed = true;
        this.ready = true;
    }

    @Override
    protected void encryptBlock() throws Exception {
        if (this.mode == 3 || this.mode == 4 || this.mode == 6) {
            XteaCipher.encipher(this.block, this.keyBuffer, this.rounds, this.offset);
        } else {
            XteaCipher.decipher(this.block, this.keyBuffer, this.rounds, this.offset);
        }
    }
}
