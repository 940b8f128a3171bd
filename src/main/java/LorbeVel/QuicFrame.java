package LorbeVel;

import java.util.Vector;

/**
 * A QUIC frame (RFC 9000, section 12.4). read() takes the frame's fields after its type, which
 * the caller has read; write() writes the type and the fields.
 */
abstract class QuicFrame
{
	/** The frame type. */
	protected int frameType;

	public abstract void read(VarLengthIntBuffer buffer);

	public abstract void write(VarLengthIntBuffer buffer);

	/**
	 * Whether the frame asks the peer for an acknowledgement: all but ACK (0x02, 0x03), PADDING
	 * (0x00) and CONNECTION_CLOSE (0x1c, 0x1d) do (RFC 9002, section 2).
	 */
	public boolean isAckEliciting()
	{
		switch (frameType) {
			case 0x00: case 0x02: case 0x03: case 0x1c: case 0x1d:
				return false;
			default:
				return true;
		}
	}

	/** Whether the frame carries content: all but PADDING (0x00) do. */
	public boolean hasContent()
	{
		return frameType != 0x00;
	}

	/** The frames of a decrypted packet payload, in order; PADDING is skipped. */
	public static Vector parseFrames(byte[] payload)
	{
		Vector frames = new Vector();
		VarLengthIntBuffer buffer = new VarLengthIntBuffer(payload);
		while (buffer.remaining() > 0) {
			int type = (int) buffer.readVarIntValue();
			QuicFrame frame;
			switch (type) {
				case 0x00:
					continue;
				case 0x04:
					frame = new ResetStreamFrame();
					break;
				case 0x15:
					frame = new StreamDataBlockedFrame();
					break;
				case 0x1a:
					frame = new PathChallengeFrame();
					break;
				case 0x1b:
					frame = new PathResponseFrame();
					break;
				default:
					throw new SshException(-1, "Unsupported QUIC frame type 0x" + Integer.toHexString(type) + ".");
			}
			frame.read(buffer);
			frames.add(frame);
		}
		return frames;
	}
}
