package LorbeVel;

import java.io.IOException;

/**
 * A source of bytes read into a buffer or one at a time; -1 marks the end.
 */
interface ByteSource {
	int read(byte[] buffer, int offset, int length);

	/**
	 * The next byte (0-255), or -1 at the end.
	 */
	default int readByte() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xFF;
	}
}
