package LorbeVel;

class PacketBuffer2 extends BaseAttribute {
	private TextBuffer4 headerBuffer = new TextBuffer4();
	private TextBuffer4 payloadBuffer = new TextBuffer4();
	private int payloadLength;
	
	public PacketBuffer2() {		
	}
	
	public void setData(byte[] header_ciphertext, int startLength, TextBuffer4 sampleBuffer, int sampleLength)
	{
		// The header comes from the first startLength bytes of the ciphertext; the sample buffer's
		// contents are assigned, not copied byte by byte.
		headerBuffer.copyFrom(header_ciphertext, startLength);
		payloadBuffer.assign(sampleBuffer);
		payloadLength = sampleLength;
	}
}
