package LorbeVel;

import java.io.IOException;

class DeflatingWriter
{
	protected PseudoRandom cipher = null;
	private byte[] buffer = null;
	protected RangeCodecBase deflater = null;
	protected ChunkWriter3 output = null;			// The target writer for compressed data
	
	public DeflatingWriter(ChunkWriter3 oChWriter, RangeCodecBase rcb)
	{
		this.output = oChWriter;
		buffer = new byte[4096];
		deflater = rcb;
	}
	
	public DeflatingWriter(ChunkWriter3 oChWriter) {
		this(oChWriter, new DeflateCodec());
	}
	
	public void setLevel(int nLevel) {
		if (deflater instanceof DeflateCodec)
			((DeflateCodec)deflater).setLevel(nLevel);
	}
	
	/**
	 * Drains up to one buffer's worth of codec output and writes it; returns the byte count.
	 */
	private int deflateChunk() throws IOException {
		int newSize = this.deflater.decode(this.buffer, 0, this.buffer.length);
		encryptAndWrite(this.buffer, newSize);
		return newSize;
	}
	
	public void encryptAndWrite(byte[] arrPacket, int nSize) throws IOException {
		if (this.cipher != null) {
			// Each byte is XORed with the next keystream byte, then the plaintext byte feeds the
			// cipher state, so bytes must be processed strictly in order.
			for (int i=0; i<nSize; i++) {
				byte scr = (byte)(arrPacket[i] ^ this.cipher.nextByte());
				this.cipher.update(arrPacket[i]);
				arrPacket[i] = scr;
			}
		}
		
		if (nSize > 0)
			this.output.write(arrPacket, 0, nSize);
	}
	
	public void write(byte[] buffer, int index, int count) throws IOException {
		// Input is fed in slices of at most 1000 bytes; each slice is drained fully before the
		// next is given to the codec.
		while (count > 0) {
			int len = 1000;
			len = count < len ? count : len;
			this.deflater.setInput(buffer, index, len);
			while (!this.deflater.isInputEnded()) {
				int newSize = deflateChunk();
				// A call that produces no output while input remains would otherwise loop forever,
				// so it fails instead.
				if (newSize <= 0 && !this.deflater.isInputEnded())
					throw new IOException("Failed to deflate input.");
			}
			index += len;
			count -= len;
		}
	}
	
	public void finishStream() throws IOException {
		// This ends the current stream and writes output through the end marker without tearing
		// down the codec, unlike close.
		this.deflater.markReady();
		while (!this.deflater.isEndMarker())
			deflateChunk();
		
		this.output.finish();
	}
	
	public void close() throws IOException {
		this.deflater.markDone();
		while (!this.deflater.isIdle()) {
			int newSize = deflateChunk();
			if (newSize <= 0 && !this.deflater.isIdle())
				throw new SshException(199, "Unable to deflate all input.");
		}
		
		// Leftover bytes are written through encryptAndWrite, so they are XORed like the rest.
		int nLeft = this.deflater.flushPending(this.buffer, 0, this.buffer.length);
		if (nLeft > 0) 
			encryptAndWrite(this.buffer, nLeft);
		
		this.output.finish();
	}
	
	/**
	 * Little-endian: low byte first, so 0x1234 is written as 0x34 then 0x12.
	 */
	protected void writeShort(int val) throws IOException {
		this.output.writeLength((byte)val);
		this.output.writeLength((byte)(val >> 8));
	}
	
	protected void writeInt(int val) throws IOException {
		writeShort(val);
		writeShort(val >> 16);
	}
}
