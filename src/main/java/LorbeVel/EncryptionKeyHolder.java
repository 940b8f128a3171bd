package LorbeVel;

/**
 * The key a file is encrypted with when CipherStreams opens it; EMPTY means the file is plain.
 */
final class EncryptionKeyHolder
{
	static final EncryptionKeyHolder EMPTY = new EncryptionKeyHolder();

	private EncryptionKeyHolder()
	{
	}
}
