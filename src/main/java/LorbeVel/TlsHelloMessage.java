package LorbeVel;

/**
 * Fields of a TLS hello message, parsed from and written back to the wire layout.
 */
class TlsHelloMessage
{
	public int version = 0;
	public byte[] random = ByteConstants.EMPTY_BYTES;
	public byte[] sessionId = ByteConstants.EMPTY_BYTES;
	public int[] cipherSuites = new int[0];
	public byte[] compressionMethods = new byte[0];
	public TlsExtensionList extensions = new TlsExtensionList();
	public byte[] extraData = ByteConstants.EMPTY_BYTES;
	
	
	/**
	 * offset is an in/out single-element array and is advanced by the bytes consumed.
	 */
	public void parse( byte[] buffer, int[] offset )
	{
		SshPacket msg = new SshPacket( buffer, offset[0], buffer.length - offset[0] );
		version = msg.readUInt16();
		random = msg.readBytes( 32 );
		sessionId = msg.readBytes( msg.readByte() );
		// The length prefix is in bytes; each suite takes two, so 6 bytes means 3 suites.
		cipherSuites = new int[ msg.readUInt16() / 2 ];
		for( int i = 0; i < cipherSuites.length; i++ )
		{
			cipherSuites[i] = msg.readUInt16();
		}
		compressionMethods = new byte[ msg.readByte() ];
		for( int i = 0; i < compressionMethods.length; i++ )
		{
			compressionMethods[i] = msg.readByte();
		}
		
		// Extensions are optional and are read only when at least a 2-byte length remains.
		if( msg.available() >= 2 )
		{
			extensions.read( msg );
		}
		offset[0] += msg.getPosition();
	}
	
	
	public byte[] serialize()
	{
		SshPacket msg = new SshPacket();
		msg.writeUInt16( version );
		msg.writeRaw( random );
		// A null or empty session id is written as a zero length byte.
		if( sessionId != null && sessionId.length > 0 )
		{
			msg.writeUInt8( sessionId.length );
			msg.writeRaw( sessionId );
		}
		else
			msg.writeUInt8( 0 );
			
		msg.writeUInt16( cipherSuites.length * 2 );
		for( int i = 0; i < cipherSuites.length; i++ )
		{
			msg.writeUInt16( cipherSuites[i] );
		}
		
		msg.writeUInt8( compressionMethods.length );
		for( int i = 0; i < compressionMethods.length; i++ )
		{
			msg.writeByte( compressionMethods[i] );
		}
		
		// Extensions are always written, even when the parse found none.
		msg.writeRaw( extensions.encode() );
		return msg.toByteArray();
	}
	
	
	public int[] getSupportedVersions()
	{
		// Extension 43 lists the supported versions
		TlsExtension ext = extensions.find( 43 );
		if( ext != null )
		{
			return ext.getValues();
		}
		else if( version >= 771 )
		{
			return new int[] { 771, 770, 769, 768 };
		}			
		else if( version == 770 )
		{
			return new int[] { 770, 769, 768 };
		}
		else if( version == 769 )
		{
			return new int[] { 769, 768 };
		}
		else if( version == 768 )
		{
			return new int[] { 768 };
		}
		else
			return new int[0];
	}
}
