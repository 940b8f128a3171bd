package LorbeVel;

class TableDrivenBlockCipher extends BlockCipherMode
{
	TableDrivenBlockCipher(byte[] key, byte[] iv, int blockSize, int padding, int numRounds)
	{
		super(iv, 16, 16, blockSize, padding, numRounds);
		
		// Modes 3, 4 and 6 expand the key into workBuffer and encrypt. Any other mode decrypts,
		// with the expanded key placed in a separate scratch array.
		if (this.mode == 4 || this.mode == 3 || this.mode == 6)
			this.rounds = BlockCipherCore.expandKey(key, 0, key.length, this.workBuffer, new int[64]);
		else
			this.rounds = BlockCipherCore.expandKey(key, 0, key.length, new int[64], workBuffer);
			
		ready = true;
		initialized = true;
	}
	
	@Override
	protected void encryptBlock() throws Exception
	{
		if (this.mode == 4 || this.mode == 3 || this.mode == 6)
			BlockCipherCore.encryptBlock(this.iv, this.workBuffer, this.rounds);
		else
			BlockCipherCore.decryptBlock(this.iv, this.workBuffer, this.rounds);
	}
	
	private int rounds = 10;
	private int[] workBuffer = new int[64];
	
}
