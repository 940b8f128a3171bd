package LorbeVel;

import java.util.Vector;

/**
 * The extensions block of a TLS hello message: a 2-byte length, then each extension as its
 * 2-byte type, 2-byte length and data.
 */
class TlsExtensionList
{
	private final Vector<TlsExtension> extensions = new Vector<TlsExtension>();

	/** Reads the block from the packet's position on. */
	public void read( SshPacket msg )
	{
		int length = msg.readUInt16();
		int end = msg.getPosition() + length;
		while( msg.getPosition() + 4 <= end )
		{
			int type = msg.readUInt16();
			extensions.add( new TlsExtension( type, msg.readBytes( msg.readUInt16() ) ) );
		}
	}

	/** The block in wire form; an empty list gives just the zero length. */
	public byte[] encode()
	{
		SshPacket body = new SshPacket();
		for( TlsExtension ext : extensions )
		{
			body.writeUInt16( ext.type );
			body.writeUInt16( ext.data.length );
			body.writeRaw( ext.data );
		}
		byte[] bytes = body.toByteArray();
		SshPacket msg = new SshPacket();
		msg.writeUInt16( bytes.length );
		msg.writeRaw( bytes );
		return msg.toByteArray();
	}

	/** The first extension of the type, or null. */
	public TlsExtension find( int type )
	{
		for( TlsExtension ext : extensions )
		{
			if( ext.type == type )
				return ext;
		}
		return null;
	}
}
