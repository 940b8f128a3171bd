package LorbeVel;

import java.io.ByteArrayOutputStream;

/**
 * Decodes quoted-printable data (RFC 2045) that arrives in chunks: "=XX" gives the byte XX, a soft
 * line break ("=" at the end of a line) is dropped, and an escape cut by the end of a chunk is
 * finished with the next one.
 */
class QuotedPrintableDecoder {

	/** Bytes of an escape begun at the end of the last chunk ("=" and maybe one digit, or "=\r"). */
	private final byte[] pending = new byte[2];
	private int pendingCount = 0;

	public byte[] decode(byte[] data, int offset, int length) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(length);
		byte[] input;
		int start;
		int end;
		if (pendingCount > 0) {
			input = new byte[pendingCount + length];
			System.arraycopy(pending, 0, input, 0, pendingCount);
			System.arraycopy(data, offset, input, pendingCount, length);
			start = 0;
			end = input.length;
			pendingCount = 0;
		} else {
			input = data;
			start = offset;
			end = offset + length;
		}
		int i = start;
		while (i < end) {
			byte b = input[i];
			if (b != '=') {
				out.write(b);
				i++;
				continue;
			}
			int left = end - i - 1;
			if (left == 0 || (left == 1 && input[i + 1] != '\n')) {
				// the escape continues in the next chunk
				for (int k = i; k < end; k++)
					pending[pendingCount++] = input[k];
				break;
			}
			byte c1 = input[i + 1];
			if (c1 == '\n') {
				i += 2;
			} else if (c1 == '\r') {
				i += (input[i + 2] == '\n') ? 3 : 2;
			} else {
				int hi = Character.digit(c1, 16);
				int lo = Character.digit(input[i + 2], 16);
				if (hi < 0 || lo < 0) {
					// not an escape: kept as it is
					out.write(b);
					i++;
				} else {
					out.write((hi << 4) | lo);
					i += 3;
				}
			}
		}
		return out.toByteArray();
	}
}
