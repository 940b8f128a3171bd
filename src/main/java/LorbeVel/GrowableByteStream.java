package LorbeVel;

import java.io.IOException;
import java.io.InputStream;

/**
 * A byte buffer read as an InputStream; write appends at readPos, and the array grows only when a
 * write would run past its end.
 */
class GrowableByteStream extends InputStream
{
    int readPos;
    byte[] data;
    
    public GrowableByteStream(final byte[] array) {
        this.readPos = 0;
        this.data = null;
        this.data = array;
    }
    
    /**
     * Writes land at readPos, the next unread byte, not after the last byte written, so they
     * overwrite unread data and readPos does not move.
     */
    public void write(final byte[] b, final int off, final int len) {
        if (len + this.readPos > this.data.length) {
            final byte[] old = new byte[this.data.length];
            System.arraycopy(this.data, 0, old, 0, this.data.length);
            this.data = new byte[len + this.readPos];
            System.arraycopy(old, 0, this.data, 0, old.length);
        }
        System.arraycopy(b, off, this.data, this.readPos, len);
    }
    
    @Override
    public int read() {
        // Once more than 65536 bytes are consumed, the unread tail is moved to a new array and
        // readPos goes back to 0, which frees the read prefix.
        if (this.readPos > 65536) {
            final byte[] array = new byte[this.data.length - this.readPos];
            System.arraycopy(this.data, this.readPos, array, 0, this.data.length - this.readPos);
            this.data = array;
            this.readPos = 0;
        }
        if (this.readPos < this.data.length) {
            return this.data[this.readPos++] & 0xFF;
        }
        return -1;
    }
    
    @Override
    public int read(final byte[] b) throws IOException {
        return this.read(b, 0, b.length);
    }
    
    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        int i = 0;
        int read = -1;
        while (i < len) {
            read = this.read();
            if (read == -1) {
                break;
            }
            if (b != null) {
                b[off + i] = (byte)read;
            }
            ++i;
        }
        return (i == 0 && len > 0) ? -1 : i;
    }
}
