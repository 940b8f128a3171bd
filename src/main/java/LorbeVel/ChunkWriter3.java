package LorbeVel;

import java.io.IOException;

/**
 * Writes chunked data; the compressed flag should be set before writing.
 */
interface ChunkWriter3
{
	void setCompressed(boolean compressed);

	void write(byte[] data, int start, int length) throws IOException;

	void writeLength(int length) throws IOException;

	void finish() throws IOException;

	void flush() throws IOException;
}
