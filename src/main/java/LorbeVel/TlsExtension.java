package LorbeVel;

/**
 * One extension of a TLS hello message (RFC 8446 4.2): its type and its data.
 */
class TlsExtension
{
	public int type;
	public byte[] data;

	public TlsExtension( int type, byte[] data )
	{
		this.type = type;
		this.data = data;
	}

	/**
	 * The 16-bit values the extension carries, such as the versions of supported_versions (43):
	 * a list with a one-byte length before it (client hello), or a single value (server hello).
	 */
	public int[] getValues()
	{
		int start = data.length % 2 == 1 ? 1 : 0;
		int[] values = new int[ ( data.length - start ) / 2 ];
		for( int i = 0; i < values.length; i++ )
		{
			values[i] = ( ( data[start + 2 * i] & 0xff ) << 8 ) | ( data[start + 2 * i + 1] & 0xff );
		}
		return values;
	}
}
