package LorbeVel;

/**
 * Builds AES ciphers with a fixed 256-bit key and 128-bit block. The counter, IV-prefix flag and
 * tag length are read from this factory each time a cipher is created.
 */
public class AesCipherFactory
   extends AeadCipherBase
   {

	/*
	 *  Initial counter value.
	 */
	private long initialCounter = 0;
	
	/*
	 * Passed to the engine as its iv-prefixed flag.
	 */
	private boolean ivPrefixed = false;
	
	/*
	 * Tag Length.
	 */
	private int tagBits = 0;
	
	public AesCipherFactory()
		throws InvalidInputException
		{
		// Each range allows one value only, so block size stays 128 bits and key size 256 bits.
		blockSizeRanges = new SizeRange[] {new SizeRange(128, 128, 0)};
		keySizeRanges = new SizeRange[] {new SizeRange(256, 256, 0)};
		tagLengthRanges = new SizeRange[] {new SizeRange(128, 128, 64)};
		keySize = 256;
		blockSize = 128;
		ivSize = 128;
		ivPrefixed = false;
		isValidBlockSize(128);
		} // End AesCipherFactory()
	
	@Override
	public void initKey() throws InvalidInputException
		{
		// 256 / 8 gives a 32-byte random key.
		byte key[] = CryptoFactory.randomBytes( keySize / 8);
		setKey(key);
		} // End initKey()
		
	@Override
	public void initIv() throws InvalidInputException
		{
		//IV sufficient length for GCM is 96 bits, so 12 bytes.
		byte iv[] = CryptoFactory.randomBytes( 12);
		setIv(iv);
		} // End initIv()
		
	/*
	 * Set tag length in bits.
	 */
	public void setTagLength(int t)
		{
		// The value is not checked here. It is passed to the engine as is, after init, by each
		// cipher created from now on.
		tagBits = t;
		} // End setTagLength(int)
	
	/*
	 * Set initial counter.
	 */
	public void setInitialCounter(long c)
		{
		initialCounter = c;
		} // End setInitialCounter(long)
	
	public void setIvPrefixed(boolean ivpref)
		{
		ivPrefixed = ivpref;
		} // End setIvPrefixed(boolean)
	
	@Override
	public MutableBytes createCipher( byte[] key, byte[] iv, byte[] aData)
		throws InvalidInputException
		{
		// The current setter values are copied into the cipher now, so later setter calls leave
		// existing ciphers unchanged.
		return new Encryptor( key, iv, aData, getTagLength(), initialCounter, ivPrefixed, tagBits);
		} // End createCipher(byte[], byte[], byte[])

	@Override
	public MutableBytes createCipher( byte[] key, byte[] nonce, byte[] iv, byte[] tag)
		throws InvalidInputException
		{
		// The expected tag goes to the engine at init time. setBytes can replace it afterwards.
		return new Decryptor( key, nonce, iv, tag, initialCounter, ivPrefixed, tagBits);
		} // End createCipher(byte[], byte[], byte[], byte[])
	
	class Encryptor
		extends BlockCipherMode2
		implements MutableBytes
		{
		private AeadEngine engine = new AeadEngine();
		
		Encryptor( byte[] key, byte[] iv, byte[] aData, int tagLen, long icVal, boolean ivpref, int tagBits)
			throws  InvalidInputException
			{
			super( iv, 16, 16, 1, 1, 16);
			aeadMode = true;
			hasTag = true;
			customTransform = true;
			// init gets true here and false in the decryptor. The IV-prefix flag and tag bits are
			// applied only after init.
			engine.init( key, iv, aData, null, tagLen, icVal, true);
			engine.setIvPrefixed( ivpref);
			engine.setTagLength( tagBits);
			} // End Encryptor(byte[], byte[], byte[], int, long, boolean, int)
		
		@Override
		protected void encryptBlock()
			throws Exception
	        {
	        block = engine.encryptBlock( block);
	        } // End encryptBlock()
		
		@Override
		public byte[] transform( byte[] barr, int off, int len)
			throws Exception
			{
			return engine.transform( barr, off, len);
			} // End transform(byte[], int, int)
		
		@Override
		public byte[] getBytes()
			{
			return engine.getBytes();
			} // End getBytes()
			
		@Override
		public void setBytes( byte[] omt)
			{
			// Only the decryptor takes an expected tag from outside, so this always throws.
			throw new SshException("Encrypt cannot set tag.");
			} // End setBytes(byte[])

		} // End Encryptor
	
	class Decryptor
		extends BlockCipherMode
		implements MutableBytes
		{
		private AeadEngine engine = new AeadEngine();
		
		Decryptor( byte[] key, byte[] iv, byte[] aData, byte[] oMTag, long icVal, boolean ivpref, int tagBits)
			throws  InvalidInputException
			{
			super( iv, 16, 16, 1, 1, 16);
			aeadMode = true;
			hasTag = true;
			customTransform = true;
			// The tag length passed to init is fixed at 16 here, while the encryptor passes
			// getTagLength().
			engine.init( key, iv, aData, oMTag, 16, icVal, false);
			engine.setIvPrefixed( ivpref);
			engine.setTagLength( tagBits);
			} // End Decryptor(byte[], byte[], byte[], byte[], long, boolean, int)
		
		@Override
		public void setInitVector( byte[] key, byte[] nonce, byte[] iv, int tagLen)
			throws InvalidInputException
			{
			engine.setInitVector( key, nonce, iv, tagLen);
			} // End setInitVector(byte[], byte[], byte[], int)
		
		@Override
		protected void encryptBlock()
			throws Exception
	        {
	        // The base class hook is named encryptBlock, but in this class it decrypts the block.
	        block = engine.decryptBlock( block);
	        } // End encryptBlock()
		
		@Override
		public byte[] transform( byte[] barr, int off, int len)
			throws Exception
			{
			return engine.transform( barr, off, len);
			} // End transform(byte[], int, int)
		
		@Override
		public byte[] getBytes()
			{
			return engine.getBytes();
			} // End getBytes()
			
		@Override
		public void setBytes( byte[] omt)
			{
			engine.setBytes( omt);
			} // End setBytes(byte[])
		
		} // End Decryptor

	} // End AesCipherFactory
