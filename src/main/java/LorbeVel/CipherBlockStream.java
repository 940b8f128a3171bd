package LorbeVel;

/**
 Stream mode steam cipher manager.
 */
class CipherBlockStream extends BlockCipherMode2
{
	private int[] counterBlock = new int[16];
	private byte[] keyStream = new byte[16];
	private int rounds = 16;

	/**
	 * Padding is turned off and streaming turned on, so input of any length is processed without
	 * block alignment.
	 */
	CipherBlockStream (byte[] key, byte[] iv, int keyLength, int keyType, int mode)
	{
		super (iv, 8, 8, keyLength, keyType, mode);
		// The key setup fills the counter block and key stream and returns the round count used by
		// every block.
		rounds = BlockCipherCore.setupKey(key, counterBlock , keyStream);
		noPadding = true;
		streamMode = true;
	}

	@Override
	protected void encryptBlock () throws Exception
	{
		// Modes 3 and 4 use the inverse block transform
		if (mode == 3 || mode == 4)
		{
			BlockCipherCore.inverseBlock(block, counterBlock, keyStream, rounds);
		}
		else
		{
			BlockCipherCore.forwardBlock(block, counterBlock, keyStream, rounds);
		}
	}
}
