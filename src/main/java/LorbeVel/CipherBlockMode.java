package LorbeVel;

/**
 * Block cipher using an 18-entry key schedule and four 256-entry
 * substitution tables.
 */
class CipherBlockMode extends BlockCipherMode2
{
	private int[] keySchedule;
	private int[] tableA;
	private int[] tableB;
	private int[] tableC;
	private int[] tableD;
	
    /**
     * Constructor.
     * @param key the user key
     * @param iv the initialization vector
     * @param blockSize the size of a block in bytes
     */
    CipherBlockMode(byte [] key, byte [] iv, int cipherMode, int bits, 
    				int blockSize)
    {
    	// Blocks and the IV are 8 bytes.
    	super(iv, 8, 8, cipherMode, bits, blockSize);
    	keySchedule = new int[18];
    	tableA = new int[256];
        tableB = new int[256];
        tableC = new int[256];
        tableD = new int[256];
    	// An 18-word key schedule and four 256-word tables are derived from the key once per
    	// instance.
    	CipherTables.initialize(key, keySchedule, tableA, tableB,
    		tableC, tableD);
    	keyed = true;
    	ready = true;
    }
    
    @Override
    protected void encryptBlock() throws Exception {
    	// Modes 3 and 4 run the reverse transform. Every other mode runs the forward transform.
    	if( mode == 4
    		|| mode == 3) {
    	    CipherTables.transformReverse(block, keySchedule, tableA, tableB,
    			   tableC, tableD);
    	} else {
    	    CipherTables.transformForward(block, keySchedule, tableA, tableB,
    			   tableC, tableD);
    	}
    }
}
