package LorbeVel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a body made of blocks. Each block is a line with its length, then that many bytes, then
 * two terminator bytes. A zero length ends the stream.
 */
class LengthPrefixedInputStream extends InputStream {
    /**
     * State 0 reads the next length line and state 1 returns bytes from the current block.
     */
    private int state = 0;
    private InputStream source = null;
    private long blockLength = 0;
    private long blockPos = 0;
    private boolean eof = false;

    private byte[] buffer = null;

    public LengthPrefixedInputStream(InputStream source) {
	this.source = source;
    }

    private int readBuffered() throws IOException {

	// Bytes already pulled from the source are served first, indexed by blockPos. After those,
	// reads fall through to the source.
	if (buffer != null && blockPos < buffer.length) {
	    return (buffer[(int) blockPos] & 0xFF);
	}

	buffer = null;
	return source.read();
    }

    @Override
    public int read() throws IOException {

	if (eof) {
	    return -1;
	}

	while (true) {
	    switch (state) {
		case 0:

		String numberBuf = "";
		while (true) {
		    int v = readBuffered();

		    if (v == -1) {
			eof = true;
			return -1;
		    }
		    // CR ends the length line and the byte after it is consumed. A bare LF is skipped, so
		    // it does not end the line.
		    if (v == '\r') {
			v = readBuffered();
			if (v != '\n') {
			    // verify next is LF ?
			}
			break;
		    }
		    if (v == '\n') {
			// Skip
			continue;
		    }

		    numberBuf += (char) v;
		}

		// The length is parsed as a decimal number. Negative values are rejected.
		blockLength = StringUtil.toLong(numberBuf);
		if (blockLength < 0) {
		    throw new IOException("Invalid block length: " + numberBuf);
		}
		if (blockLength == 0) {
		    eof = true;
		    buffer = null;
		    return -1;
		}
		blockPos = 0;
		// Only the bytes already available are prefetched, capped at the block length, so this
		// never blocks. The rest of the block is read byte by byte from the source.
		buffer = new byte[(int) Math.min(blockLength, Math.max(source.available(), 0))];
		int count = buffer.length == 0 ? 0 : source.read(buffer);
		if (count <= 0) {
		    buffer = null;
		}
		else if (count == buffer.length) {
		    // Full Read of entire buffer
		}
		else {
		    buffer = StringUtil.copyRange(buffer, 0, count);
		}
		state = 1;
		continue;

		case 1:
		// When the block is used up, the two bytes that end the block are discarded before the
		// next length line is read.
		if (blockPos >= blockLength) {
		    buffer = null;
		    readBuffered(); // Skip terminator
		    readBuffered(); // Skip terminator

		    state = 0;
		    continue;
		}

		int num = readBuffered();
		// A source that ends inside a block ends this stream as well.
		if (num < 0) {
		    eof = true;
		    return num;
		}
		blockPos++;
		return num;

	    }
	    return -1;
	}
    }

    @Override
    public void close() throws IOException {
	buffer = null;
	source.close();
    }

    @Override
    public int available() throws IOException {
	// Once ended, reports 0. Otherwise, reports raw source bytes, which include length lines and
	// terminators.
	if (eof) {
	    return 0;
	}
	return source.available();
    }

}
