package LorbeVel;

import java.util.Vector;

//Message sent with a Message Type field of 5
class ResponseMessage extends PacketHeader3 {

	// Length of the zero padding written after the payload
	private int messageId = 0; 
	/**
	 * Written and read as a 4-byte int directly after the optional id byte.
	 */
	private int flags = 0; 

	private byte[] payload = null;
	private Vector attributes = new Vector();

	private HpackStaticTable codec = null;

	public Vector getAttributes() { return attributes; }

	/**
	 * Tests bit value 4 of the header status.
	 */
	public boolean hasFlagFour(){

		return ((this.getStatus() & 4) ==  4);


	}


	public ResponseMessage( HpackStaticTable inCodec ) {

		super();

		codec = inCodec;

	}

	@Override
	public byte[] toBytes() {

		// Layout: an optional id byte (only when messageId > 0, which also sets status bit 8), a
		// 4-byte flags int, the payload, then messageId zero bytes. For messageId 3 and a 10-byte
		// payload, that is 1 + 4 + 10 + 3 = 18 bytes.
		SshPacket theByteArray = new SshPacket();
		if( this.messageId > 0 ) {

			theByteArray.writeByte( this.messageId );
			this.setStatus( this.getStatus() | 8 );
			
		}

		theByteArray.writeInt( this.flags );
		theByteArray.writeBytes( this.payload );

		if( this.messageId > 0 )
			theByteArray.writeBytes( new byte[ this.messageId ] );

		// The type is set to 5 before the header serializes the payload.
		this.setMessageType( 5 );
		this.setPayload( theByteArray.toByteArray() );

		return super.toBytes();

	}

	@Override
	public void fromBytes( byte[] arr ) {

		super.fromBytes( arr );
		int payLoadLen = this.getLength();

		SshPacket theByteArray = new SshPacket( this.getPayload() );
		
		// Status bit 8 marks the id byte. Its byte and the matching padding are removed from the
		// length. For length 20 and id 3, 20 - 1 - 3 = 16, and after the 4 flag bytes the payload
		// is 12 bytes.
		if( ( this.getStatus() & 8 ) == 8 ) {

			this.messageId = theByteArray.readByte() & 0xFF;
			payLoadLen = payLoadLen - 1 - this.messageId;

		}

		this.flags = theByteArray.readInt();
		this.payload = theByteArray.readBytes( payLoadLen-4 );

		// slice attributes
		this.attributes = AttributeCodec.decode(
				this.payload, 0,
				this.payload.length,
				this.codec );

	}
}
