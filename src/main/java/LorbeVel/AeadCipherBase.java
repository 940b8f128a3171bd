package LorbeVel;

/**
 * Abstract base for AEAD ciphers. It keeps the nonce, the additional authenticated data and the
 * tag length, and routes encryptor and decryptor creation to the two createCipher overloads.
 */
public abstract class AeadCipherBase extends BaseTask{
	/**
	 * Tag length value that selects the default tag length.
	 */
	protected final static int TAGLENGTH_DEFAULT = 0;

	/**
	 * Starts as an empty array rather than null, so the create methods can pass a nonce even when
	 * setNonce was never called.
	 */
	private byte [] nonce = new byte[0];

	/**
	 * Sets the nonce value for encryption.
	 *
	 * @param   nonce
	 *               An array of bytes representing the nonce value.
	 */
	public void setNonce(byte [] nonce ){
		// The argument is cloned, so later changes by the caller to their array do not reach this
		// cipher. A null argument throws NullPointerException.
		this.nonce = nonce.clone();
	}

	/**
	 * Stores any additional unencrypted data that is to be authenticated. Should be of type byte [].
	 */
	protected byte [] additionalData = new byte[0];

	private int tagLength;

	/**
	 * Returns the tag length used to perform verification.
	 */
	public int getTagLength(){
		return tagLength;
	}

	/**
	 * Validates and sets the tag length for this operation.
	 *
	 * @param   tagLength
	 *               An int representing the tag length.
	 */
	public void setTagLength( int tagLength ) throws InvalidInputException{
		// TAGLENGTH_DEFAULT (0) is always accepted and skips the range check. Any other value must
		// appear in tagLengthRanges.
		if( tagLength != TAGLENGTH_DEFAULT && !isValidTagLength( tagLength ) )
			throw new InvalidInputException( "Tag length is not valid." );

		this.tagLength = tagLength;
	}

	/**
	 * Stays null until a subclass fills it. setTagLength with a non-default value dereferences it
	 * through isValidTagLength.
	 */
	protected LengthRange [] tagLengthRanges = null;

	/**
	 * Sets the Initialization vector (IV).
	 *
	 * @param   input
	 *              A byte array representing the Initialization Vector.
	 */
	@Override public void setIv( byte [] input ){
		// Cloned for the same reason as the nonce. A null input throws NullPointerException.
		this.iv = input.clone();
	}

	/**
	 * Creates an encryptor object.
	 * @param key
	 * @param iv
	 * @param nonce
	 * 
	 * @throws   InvalidInputException
	 */
	public abstract MutableBytes createCipher(byte [] key, byte [] iv, byte[] nonce )
	throws InvalidInputException;

	/**
	 * Creates a decryptor object.
	 * @param key
	 * @param iv
	 * @param nonce
	 * @param additionalData
	 * 
	 * @throws   InvalidInputException
	 */
	public abstract MutableBytes createCipher(byte [] key, byte [] iv, byte[] nonce, byte [] additionalData )
	throws InvalidInputException;

	/**
	 * Creates an encryptor block cipher object.
	 */
	@Override public ByteTransform createEncryptor() throws InvalidInputException{

		// A key is generated lazily only when encrypting. The decryptor path uses this.key as it
		// stands.
		if( this.key == null )
			initKey();

		return createEncryptor( this.key, this.iv, this.nonce );
	}

	/**
	 * Creates a decryptor block cipher object.
	 */
	@Override public ByteTransform createDecryptor() throws InvalidInputException{
		return createDecryptor( this.key, this.iv, nonce );
	}

	/**
	 * Creates an encryptor object.
	 *
	 * @param   key
	 *               A byte array representing the key.
	 *
	 * @param   iv
	 *               A byte array representing the Initialization Vector.
	 */
	@Override public ByteTransform newEncryptor(  byte [] key, byte [] iv ) throws InvalidInputException{
		return createCipher( key, iv, nonce );
	}

	/**
	 * Creates a decryptor object.
	 *
	 * @param   key
	 *               A byte array representing the key.
	 *
	 * @param   iv
	 *               A byte array representing the Initialization Vector.
	 */
	@Override public ByteTransform newDecryptor( byte [] key, byte [] iv ) throws InvalidInputException{
		// Only the decrypt path passes additionalData. The encrypt overload of createCipher takes
		// no additional data.
		return createCipher( key, iv, nonce, additionalData );
	}

	/**
	 * Creates an encryptor object.
	 * @param key
	 * @param iv
	 * @param nonce
	 * 
	 * @throws   InvalidInputException
	 */
	public MutableBytes createEncryptor( byte [] key, byte [] iv, byte[] nonce )
	throws InvalidInputException{
		return createCipher( key, iv, nonce );
	}

	/**
	 * Creates an decryptor object.
	 * @param key
	 * @param iv
	 * @param nonce
	 * 
	 * @throws   InvalidInputException
	 */
	public MutableBytes createDecryptor( byte [] key, byte [] iv, byte[] nonce )
	throws InvalidInputException{
		return createCipher( key, iv, nonce, additionalData );
	}

	/**
	 * Validates the tag length for this algorithm.
	 */
	private boolean isValidTagLength(int tagLength) {
		// Walks each range from min to max in steps of getStep. For example, with min 4, max 16
		// and step 2, the lengths 4, 6, ..., 16 are accepted and 5 is rejected. A step of 0 or
		// less would never end the loop.
		for (int j = 0; j < tagLengthRanges.length; j++) {
			for (int i = tagLengthRanges[j].getMin(); i <= tagLengthRanges[j].getMax(); i += tagLengthRanges[j].getStep()) {
				if (i == tagLength) {
					return true;
				}
			}
		}
		return false;
	}
}
