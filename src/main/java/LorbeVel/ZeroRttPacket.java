package LorbeVel;

/**
 * Represents an encoded 0-RTT packet.
 *
 */
class ZeroRttPacket extends LongHeaderPacket {
	
	public ZeroRttPacket(long version){
		
		// First header byte depends on the version
		firstByte = (version == 0x6b3343cf) ? 0xE0 : 0xD0;
		setVersion(version);
	}
	
	@Override
	public int getPacketType() {
		return 0b10;
	}
	
	@Override
	public void encode(VarLengthIntBuffer rawPacket, CryptoContext metadata) {
		// The start is saved so encodedLength covers both the header and the encrypted payload.
		final int rawAreaOffset = rawPacket.position();
		
		// Encode headers. 
		encodeHeader(rawPacket);
		
		// Encode packet number and payload.
		encryptPayload(rawPacket, rawAreaOffset, metadata.getSealer());
		
		encodedLength = rawPacket.position() - rawAreaOffset;	// encoded size.
		
	}
	
	@Override
	public void decode(VarLengthIntBuffer rawPacket, CryptoContext metadata) {
		final int rawAreaOffset = rawPacket.position();
		
		decodeHeader(rawPacket);
		// The header must be decoded first, since the payload is decrypted from the same start
		// offset.
		decryptPayload(rawPacket, rawAreaOffset, metadata.getOpener());
		
		encodedLength = rawPacket.position() - rawAreaOffset;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("[0-RTT      ] ");
		appendHeader(result);
		result.append(", " + "PkNum(" + packetNumber + ")");
		appendDetails(result);
		return result.toString();
	}
	
}
