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
    public void write(final byte[] array, final int n, final int n2) {
        if (n2 + this.readPos > this.data.length) {
            final byte[] array2 = new byte[this.data.length];
            System.arraycopy(this.data, 0, array2, 0, this.data.length);
            this.data = new byte[n2 + this.readPos];
            System.arraycopy(array2, 0, this.data, 0, array2.length);
        }
        System.arraycopy(array, n, this.data, this.readPos, n2);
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
    public int read(final byte[] array) throws IOException {
        return this.read(array, 0, array.length);
    }
    
    @Override
    public int read(final byte[] array, final int n, final int n2) throws IOException {
        int i = 0;
        int read = -1;
        while (i < n2) {
            read = this.read();
            if (read == -1) {
                break;
            }
            if (array != null) {
                array[n + i] = (byte)read;
            }
            ++i;
        }
        return (i == 0 && n2 > 0) ? -1 : i;
    }
}
