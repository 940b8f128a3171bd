package LorbeVel;

class BlockCipherEngine extends BlockCipherMode
{
    private int[] workTable = new int[120];
    private int startOffset = 16;
    private int resultLength = 10;
    
    BlockCipherEngine(byte[] key, byte[] work, int mode, int length, int offset, int padding) {
        super(work, offset, offset, mode, length, padding);
        this.startOffset = offset;
        // Modes 3, 4 and 6 expand the key into the encryption schedule; any other mode fills the
        // decryption slot, so workTable only ever holds the one schedule this instance uses.
        if (this.mode == 4 || this.mode == 3 || this.mode == 6) {
            this.resultLength = BlockCipherCore.expandKey(key, offset, workTable, new int[120]);
        }
        else {
            this.resultLength = BlockCipherCore.expandKey(key, offset, new int[120], workTable);
        }
        this.initialized = true;
        this.keyReady = true;
    }
    
    @Override
    protected void encryptBlock() throws Exception {
        if (this.mode == 4 || this.mode == 3 || this.mode == 6) {
            // encryptBlock is the mode's per-block hook; it runs the cipher in place on iv, and
            // the direction depends on mode.
            BlockCipherCore.encrypt(this.iv, workTable, this.resultLength, this.startOffset);
        }
        else {
            BlockCipherCore.decrypt(this.iv, workTable, this.resultLength, this.startOffset);
        }
    }
}
