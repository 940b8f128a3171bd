package LorbeVel;

import java.util.Vector;

/**
 * Base QUIC packet: holds the first header byte, the packet number and the parsed frames;
 * subclasses read and write their own header fields.
 */
class QuicPacket
{
	/**
	 * The initial value sets only the long-header bit; packet-number length bits are ORed in on
	 * write and unmasked on read.
	 */
	protected int flags=0x80;
	protected long packetNumber=0;
	protected Vector frames=null;
	protected int dataOffset=-1;
	
	public int getFlags(){return flags;}
	public long getPacketNumber(){return packetNumber;}
	
	public void setPacketNumber(long packetNumber){
		this.packetNumber=packetNumber;
	}
	
	public int getFrameCount(){
		return frames==null ? 0 : frames.size();
	}
	
	public int getDataOffset(){return dataOffset;}
	
	public Vector getFrames(){return frames;}
	
	/**
	 * The top bit of the first byte separates long headers from short headers.
	 */
	public boolean isLongHeader(){
		return (flags & 0x80) == 0x80;
	}
	
	public void addFrame(QuicFrame f){
		if ( frames == null ){
			frames = new Vector();
		}
		frames.add(f);
	}
	
	public int getPayloadLength(){return -1;}
	
	/**
	 * True as soon as any frame needs an acknowledgement; a packet with no frames is never
	 * ack-eliciting.
	 */
	public boolean hasAckEliciting(){
		for ( int i=0; frames != null && i < frames.size(); i++ ){
			QuicFrame f = (QuicFrame)frames.get(i);
			if ( f.isAckEliciting() ){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Counts every frame except ACK and CONNECTION_CLOSE as application content.
	 */
	public boolean hasAppFrames(){
		for ( int i=0; frames != null && i < frames.size(); i++ ){
			QuicFrame f = (QuicFrame)frames.get(i);
			if ( !(f instanceof AckFrame) &&
			     !(f instanceof ConnectionCloseFrame) ){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the masked first-byte type (for example 0xC0 gives 192), 128 for version
	 * negotiation, 64 for short headers and -1 for other long-header values, without moving the
	 * buffer position.
	 */
	public static int peekHeaderLength(VarLengthIntBuffer buf){
		// Use the 1st byte to determine the header type
		int offset = buf.position();
		int flags = buf.getByte(offset) & 0x0ff;
		
		if ( (flags & 0x80) == 0x80 ){ // long header
			int versionInt = buf.getInt(offset+1);
			if ( versionInt == 0 ){ // version negotiation
				return 128;
			}
			
			if ( (flags & 0xf0) == 0xc0 ){
				return 192;
			} else if ( (flags & 0xf0) == 0xd0 ){
				return 208;
			} else if ( (flags & 0xf0) == 0xe0 ){
				return 224;
			} else if ( (flags & 0xf0) == 0xf0 ){
				return 240;
			} else {
				return -1;
			}
		} else { // short header
			return 64;
		}
	}
	
	/**
	 * Picks the packet class from the first byte and the version, then lets it read its own fields
	 * starting at the current position.
	 */
	public static QuicPacket parse(VarLengthIntBuffer buf,PacketContext ctxt){
		// Use the 1st byte to determine the header type
		int offset = buf.position();
		int flags = buf.getByte(offset) & 0x0ff;
		
		if ( (flags & 0x80) == 0x80 ){ // long header
			int versionInt = buf.getInt(offset+1);
			if ( versionInt == 0 ){ // version negotiation
				VersionNegotiationPacket retval = new VersionNegotiationPacket();
				retval.readFields(buf,ctxt);
				return retval;
			}
			QuicPacket retval = null;
			// The long-header type bits map differently per version: 0xC0 is Initial under version
			// 1 but Retry under version 2.
			if ( versionInt == 1L ){ // QUIC version 1
				if ( (flags & 0xf0) == 0xc0 ){
					retval = new InitialPacket(versionInt); // INITIAL packet
				} else if ( (flags & 0xf0) == 0xd0 ){
					retval = new ZeroRttPacket(versionInt); // ZERO_RTT packet
				} else if ( (flags & 0xf0) == 0xe0 ){
					retval = new HandshakePacket(versionInt); // HANDSHAKE packet
				} else if ( (flags & 0xf0) == 0xf0 ){
					retval = new RetryPacket(versionInt); // RETRY packet
				}
				// If no type bits match, retval is still null here.
				if ( retval == null ){
					throw new SshException("Invalid QUIC packet type: "+flags);
				}
				retval.readFields(buf, ctxt);
				return retval;
			} else if ( versionInt == 1798521807L ){ // QUIC version 2
				if ( (flags & 0xf0) == 0xd0 ){
					retval = new InitialPacket(versionInt); // INITIAL packet
				} else if ( (flags & 0xf0) == 0xe0 ){
					retval = new ZeroRttPacket(versionInt); // ZERO_RTT packet
				} else if ( (flags & 0xf0) == 0xf0 ){
					retval = new HandshakePacket(versionInt); // HANDSHAKE packet
				} else if ( (flags & 0xf0) == 0xc0 ) {
					retval = new RetryPacket(versionInt); // RETRY packet
				}
				if ( retval == null ){
					throw new SshException("Invalid QUIC packet type: "+flags);
				}
				retval.readFields(buf, ctxt);
				return retval;
			} else {
				throw new SshException(1001,"Unsupported QUIC Version: "+versionInt);
			}
		} else { // short header
			ShortHeaderPacket retval = new ShortHeaderPacket();
			retval.readFields(buf, ctxt);
			return retval;
		}
	}
	
	public void readFields(VarLengthIntBuffer buf,PacketContext ctxt){}
	
	public void writeFields(VarLengthIntBuffer buf,PacketContext ctxt){}
	
	/**
	 * Reads the varint length that covers packet number, ciphertext and 16-byte tag; values that
	 * do not fit an int are rejected before decryption.
	 */
	protected void decryptPacket(VarLengthIntBuffer buf,int packetNumberOffset,PacketProtection recvCrypto){
		long encodedLength = buf.readVarInt();
		if ( encodedLength < 0 || encodedLength > Integer.MAX_VALUE ){
			throw new SshException("Failed to parse payload: invalid payload length "+encodedLength);
		}
		int payloadLength = (int)encodedLength;
		try {
			decryptPayloadBody(buf,packetNumberOffset,payloadLength,recvCrypto);
		} catch ( Exception e ){
			throw new SshException("Failed to parse payload: "+SshException.describe(e));
		}
	}
	
	protected void readPacketNumber(VarLengthIntBuffer buf,int packetNumberOffset,PacketProtection recvCrypto) throws Exception {
		packetNumber = unmaskPacketNumber(buf,packetNumberOffset,recvCrypto);
	}
	
	protected void decryptBody(VarLengthIntBuffer buf,
	                           int packetNumberOffset,
	                           int payloadLength,
	                           PacketProtection recvCrypto) throws Exception
	{
		// The low two flag bits hold the packet number length minus one, so 0 to 3 gives 1 to 4
		// bytes.
		int pnLen = (flags & 3 ) + 1;
		checkPayloadLength(payloadLength,pnLen);
		// The associated data is the whole header from the first byte through the packet number,
		// read after the header was unmasked.
		byte[] aad = buf.getBytes(packetNumberOffset,buf.position()-packetNumberOffset);
		byte[] nonce = buildNonce(recvCrypto.iv,packetNumber);
		// Ciphertext length is the payload minus the packet number and the 16-byte tag; the tag is
		// read last.
		byte[] unencrypted = recvCrypto.decrypt(buf.readBytes(payloadLength-pnLen-16),aad,nonce,buf.readBytes(16));
		frames = QuicFrame.parseFrames(unencrypted);
	}
	
	protected void encryptPacket(VarLengthIntBuffer buf,int packetNumberOffset,PacketProtection sendCrypto){
		byte[] unencrypted = serializeFrames();
		// The length written counts the frames, the packet number and the 16-byte tag, for example
		// 30 frame bytes with a 2-byte number gives 48.
		buf.writeVarInt(unencrypted.length+packetNumberLength(packetNumber,sendCrypto)+16);
		
		try {
			encryptPayload(buf,packetNumberOffset,unencrypted,sendCrypto);
		} catch ( Exception e ){
			throw new SshException(e);
		}
	}
	
	protected void encryptPacketAlt(VarLengthIntBuffer buf,int packetNumberOffset,PacketProtection sendCrypto){
		byte[] unencrypted = serializeFrames();
		int payloadLength = unencrypted.length+getPacketNumberLength()+16;
		
		try {
			encryptPayload(buf,packetNumberOffset,unencrypted,sendCrypto);
		} catch ( Exception e ){
			throw new SshException(e);
		}
	}
	
	protected void appendFrames(StringBuilder buf){
		if ( frames != null && frames.size() > 0 ){
			for ( int i=0; i < frames.size(); i++ ){
				QuicFrame f = (QuicFrame)frames.get(i);
				buf.append(" " + f.toString());
			}
		}
	}
	
	private void decryptPayloadBody(VarLengthIntBuffer buf,
	                                int packetNumberOffset,
	                                int payloadLength,
	                                PacketProtection recvCrypto) throws Exception
	{
		// The packet number must be unmasked first, because the flags byte and the number both
		// enter the associated data and the nonce.
		packetNumber = unmaskPacketNumber(buf,packetNumberOffset,recvCrypto);
		int pnLen = (flags & 3 ) + 1;
		checkPayloadLength(payloadLength,pnLen);
		byte[] aad = buf.getBytes(packetNumberOffset,buf.position()-packetNumberOffset);
		byte[] nonce = buildNonce(recvCrypto.iv,packetNumber);
		byte[] unencrypted = recvCrypto.decrypt(buf.readBytes(payloadLength-pnLen-16),aad,nonce,buf.readBytes(16));
		frames = QuicFrame.parseFrames(unencrypted);
	}
	
	private void encryptPayload(VarLengthIntBuffer buf,
	                            int packetNumberOffset,
	                            byte[] unencrypted,
	                            PacketProtection sendCrypto) throws Exception
	{
		// Remember where the packet number starts; header protection is applied from here after
		// encryption.
		int headerEnd = buf.position();
		
		// Packet number length comes from the distance to the largest acknowledged number, the
		// same value used for the length field.
		int pnLen = packetNumberLength(packetNumber,sendCrypto);
		if ( pnLen == 1 ){
			buf.writeByte((int)(packetNumber & 0x00ff));
		} else if ( pnLen == 2 ){
			buf.writeShort((int)(packetNumber & 0x00ffff));
		} else if ( pnLen == 3 ){
			buf.writeInt24((int)(packetNumber & 0x00ffffff));
		} else if ( pnLen == 4 ){
			buf.writeInt32(packetNumber);
		}
		// store the packet number length in the flags byte without changing the field
		buf.setByte(packetNumberOffset,(byte)((flags | (byte)(pnLen - 1)) & 0x0ff));
		
		// get all the bytes from the beginning of the header up to and
		// including the encoded packet number (used as the associated data)
		byte[] aad = buf.getBytes(packetNumberOffset,buf.position()-packetNumberOffset);
		byte[] nonce = buildNonce(sendCrypto.iv,packetNumber);
		// append the encrypted payload to the buffer
		buf.writeBytes(sendCrypto.encrypt(unencrypted,aad,nonce));
		
		// Header protection must run after encryption, since the mask is sampled from the
		// ciphertext.
		unmaskHeader(buf,packetNumberOffset,headerEnd,sendCrypto);
	}
	
	private long unmaskPacketNumber(VarLengthIntBuffer buf,
	                                int packetNumberOffset,
	                                PacketProtection recvCrypto) throws Exception
	{
		// reverse the protection of the header
		int offset = buf.position();
		// The sample starts 4 bytes after the packet number start, as if the number were always 4
		// bytes long, so it does not depend on the still-masked length.
		byte[] encrypted = buf.getBytes(offset+4,16);
		byte[] mask = recvCrypto.headerMask(encrypted);
		// unmask the flags first to get the packet number len and to
		// adjust flags bytes
		// If it is a long header, only the last 4 bits of the first byte are protected
		if ( isLongHeader() ){
			// Long headers protect the low 4 bits of the first byte, short headers the low 5.
			flags ^= (mask[0] & 0xf);
		} else {
			flags ^= (mask[0] & 0x1f);
		}
		// The unmasked first byte is written back so later associated data matches what the sender
		// authenticated.
		buf.setByte(packetNumberOffset,(byte)(flags & 0x0ff));
		
		int encodedNumLen = flags & 0x03;
		
		// unmask the packet number, which starts at the current position
		int startOfPn = buf.position();
		// Only the packet number bytes actually used are unmasked, with mask bytes 1 to 4.
		for ( int i=0; i <= encodedNumLen; i++ ){
			buf.setByte(startOfPn+i,(byte)((buf.getByte(startOfPn+i) ^ mask[i+1]) & 0xff));
		}
		
		long encodedNum = 0L;
		if ( encodedNumLen == 0 ){
			encodedNum = (buf.readByte() & 0x0ff);
		} else if ( encodedNumLen == 1 ){
			encodedNum = (buf.readShort() & 0x00ffff);
		} else if ( encodedNumLen == 2 ){
			encodedNum = buf.readInt24();
		} else if ( encodedNumLen == 3 ){
			encodedNum = buf.readInt32();
		}
		
		return expandPacketNumber(encodedNum,1+encodedNumLen,recvCrypto);
	}
	
	/**
	 * Applies the header protection mask on send; XOR makes the same steps mask and unmask.
	 */
	private void unmaskHeader(VarLengthIntBuffer buf,int packetNumberOffset,int payloadOffset,PacketProtection sendCrypto) throws Exception
	{
		// read the flags byte to get the packet number len
		byte flags = buf.getByte(packetNumberOffset);
		// The length bits are read before masking, because masking changes them.
		int encodedNumLen = flags & 0x000003;
		
		byte[] encrypted = buf.getBytes(payloadOffset+4,16);
		byte[] mask = sendCrypto.headerMask(encrypted);
		
		// If it is a long header, only the last 4 bits of the first byte are protected
		if ( isLongHeader() ){
			flags ^= (mask[0] & 0xf);
		} else {
			flags ^= (mask[0] & 0x1f);
		}
		
		// write back the masked flags
		buf.setByte(packetNumberOffset,(byte)(flags & 0x0ff));
		
		// mask the bytes starting with the first byte of the packet number
		for ( int i=0; i <= encodedNumLen; i++ ){
			buf.setByte(payloadOffset+i,(byte)((buf.getByte(payloadOffset+i) ^ mask[i+1]) & 0x0ff));
		}
	}
	
	/**
	 * Counts bits for twice the number range, then rounds up to octets; with nothing acknowledged
	 * the number plus one is used.
	 */
	private int packetNumberLength(long packetNumber,PacketProtection sendCrypto){
		long rangeMultiplier = 1;
		if ( sendCrypto.largestPacketNumber >= 0 ){
			rangeMultiplier = packetNumber - sendCrypto.largestPacketNumber;
		} else {
			rangeMultiplier = packetNumber+1;
		}
		
		rangeMultiplier = rangeMultiplier*2 - 1;
		int minLen = 1;
		while ( rangeMultiplier > 1 ){
			rangeMultiplier>>=1;
			minLen++;
		}
		// For example, a range of 300 gives 10 bits here, so 2 bytes.
		return (minLen+7)/8; // Number of octets needed to encode the values
	}
	
	/**
	 * Rebuilds the full packet number from its truncated bits by choosing the candidate closest to
	 * the next expected number.
	 */
	private long expandPacketNumber(long encodedNum,int encodedNumLen,PacketProtection recvCrypto){
		int bitsToDecode = encodedNumLen*8;
		long highestPackNum = recvCrypto.largestPacketNumber + 1;
		// For a 1-byte encoding the window is 256 and the half window 128.
		long mask = 0x01L << bitsToDecode;
		long halfMask = mask/2;
		long higherBits = highestPackNum & ~(mask-1);
		long candidatePackNum = higherBits | encodedNum;
		
		// The upper limit keeps the result below 2^62.
		if ( candidatePackNum <= highestPackNum - halfMask
				&& candidatePackNum < (((long)(0x01) << 62) - mask) )
		{
			return candidatePackNum + mask;
		} else if ( candidatePackNum > highestPackNum + halfMask && candidatePackNum >= mask ){
			return candidatePackNum - mask;
		} else {
			return candidatePackNum;
		}
	}
	
	private void checkPayloadLength(int payloadLength,int pnLen){
		// Needs room for at least the packet number and the 16-byte tag, otherwise the ciphertext
		// length below would be negative.
		if ( payloadLength < pnLen + 16 ){
			throw new SshException("Invalid payload length: "+payloadLength);
		}
	}
	
	/**
	 * The nonce is the IV with the 64-bit packet number XORed into its last 8 bytes, big-endian.
	 */
	private byte[] buildNonce(byte[] iv,long packetNumber){
		byte[] pnasnonce = new byte[iv.length];
		StringUtil.writeLong(packetNumber,pnasnonce,pnasnonce.length-8,8);
		for ( int i=0; i < pnasnonce.length; i++ ){
			pnasnonce[i] ^= iv[i];
		}
		return pnasnonce;
	}
	
	/**
	 * Returns -1 above 32 bits, which would make the written length one less than the real size.
	 */
	private int getPacketNumberLength(){
		if ( packetNumber <= 0x0ff ){
			return 1;
		} else if ( packetNumber <= 0x0ffff ){
			return 2;
		} else if ( packetNumber <= 0x0ffffff ){
			return 3;
		} else if ( packetNumber <= 0x0ffffffffL ){
			return 4;
		} else {
			return -1;
		}
	}
	
	private byte[] serializeFrames(){
		VarLengthIntBuffer vbuf = new VarLengthIntBuffer();
		// frames must be set before encryption; a packet with no frames fails here.
		for ( int i=0; i < frames.size(); i++ ){
			((QuicFrame)frames.get(i)).write(vbuf);
		}
		return vbuf.toByteArray();
	}
}
