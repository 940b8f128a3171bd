package LorbeVel;

class KeyedCipher extends BlockCipherMode2 {
    private int[] keyBuffer = new int[4];
    private int rounds;
    private int offset;

    /**
     * Rounds and offset are set to 32 and 0 first, then overwritten by polySize and opos, so those
     * parameters decide both values.
     */
    KeyedCipher(byte[] key, byte[] priv, int oidcount, int sz, int polySize, int opos, int key_offset) {
        super(priv, 8, 8, oidcount, sz, key_offset);
        this.rounds = 32;
        this.offset = 0;
        // Only the first four ints of the key are read into the key buffer.
        XteaCipher.toIntArray(key, this.keyBuffer);
        this.rounds = polySize;
        this.offset = opos;
        this.keyed = true;
        this.ready = true;
    }

    @Override
    protected void encryptBlock() throws Exception {
        XteaCipher.encipher(this.block, this.keyBuffer, this.rounds, this.offset);
    }
}
