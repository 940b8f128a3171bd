package LorbeVel;

/**
 * Reads one packet framed by a two-byte big-endian length, passes its body to the sink, and closes
 * once the whole length has arrived.
 */
class PacketReader extends VirtualSocket {
	private int remaining, headerCount;
	private PacketSink sink;

	public PacketReader(Object readFrom, PacketSink writeTo) {
		super(null, readFrom);
		this.sink = writeTo;
		this.remaining = 0;
		this.headerCount = 0;
	}

	/**
	 * Resets the reader and appends the supplied packet, prefixed with its two-byte length.
	 *
	 * @param buf The packet to append.
	 */
	public void writePacket(byte[] buf) {
		remaining = 0;
		headerCount = 0;

		ByteBuilder b = new ByteBuilder();
		// The length is stored in 16 bits, so a packet over 65535 bytes gets a wrapped length.
		b.appendByte((byte)((buf.length >> 8) & 0xFF));
		b.appendByte((byte)(buf.length & 0xFF));
		b.appendBytes(buf);

		appendInput(b.toByteArray());
	}

	//****************************************************************************************************************
	// VirtualSocket methods
	//****************************************************************************************************************

	@Override
	public void onStatus(int st, String stType) {
	}
	@Override
	public void onStatusText(String stType) {
	}
	@Override
	public void onText(byte[] buffer, String enc, String txt, String txtLang, boolean[] dirsSupported) {
	}
	@Override
	public void onData(byte[] buf, boolean fromErrorStream) {
		byte[] leftover = null;
		int n = 0;
		// the first two bytes hold the length of the packet
		while (headerCount < 2 && n < buf.length) {
			++headerCount;
			// The first byte is shifted left by 8 and the second by 0; bytes 0x01 and 0x2C give a
			// length of 300.
			remaining |= ((0xFF & buf[n++]) << (8*(2-headerCount)));
		}
		// A chunk made only of header bytes writes nothing; the header can also span several
		// chunks.
		if (headerCount == 2 && n < buf.length) {
			if (n > 0) {
				leftover = new byte[buf.length-n];
				CommonUtil.copyBytes(buf, n, leftover, 0, leftover.length);
				buf = leftover;
			}
			sink.write(buf, getOwner(), getContext());
			remaining -= buf.length;
			// Any close failure is ignored, and bytes past the stated length are still handed to
			// the sink.
			if (remaining <= 0) {
				try {
					close(false, false);
				} catch (SshException s) {
				}
			}
		}

	}
	@Override
	public void onClose(int st, String stType) {
	}
	@Override
	public void onError(int fd, String stType) {
		sink.onError(fd, stType);
	}
	@Override
	public void onEnd() {
	}
}
