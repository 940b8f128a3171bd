package LorbeVel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Exposes the byte window [offset, offset + length) of a shared seekable source as a stream.
 */
class EntryInputStream extends InputStream {
	DataSource2 source;
	long position;
	long end;

	public EntryInputStream(DataSource2 source, long offset, long length) {
		this.source = source;
		this.position = offset;
		this.end = offset + length;
	}

	@Override
	public int available() {
		// Narrowed to int, so a window longer than Integer.MAX_VALUE gives an incorrect count.
		return (int) (end - position);
	}

	@Override
	public int read() throws IOException {
		if (position == end)
			return -1;
		// Seeks before every read because the source may be shared and moved by other readers.
		source.seek(position++);
		return source.readByte() & 0xFF;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		// Requests are clamped to the bytes left in the window; -1 is returned only once nothing
		// remains.
		if (length > end - position) {
			length = (int) (end - position);
			if (length == 0)
				return -1;
		}
		source.seek(position);
		int count = source.readRange(buffer, offset, length);
		if (count > 0)
			position += count;
		return count;
	}

	@Override
	public long skip(long count) {
		// Negative skips move nothing, and skips are capped at the end of the window.
		if (count < 0)
			return 0;
		if (count > end - position)
			count = end - position;
		position += count;
		return count;
	}
}
