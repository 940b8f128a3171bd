package LorbeVel;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Passes on at most limit bytes from src. The superclass buffer is empty, so all reads go through
 * the overrides.
 */
public class LimitedInputStream extends ByteArrayInputStream {

    private int limit;
    private int consumed;
    private ByteArrayInputStream src;

    public LimitedInputStream(ByteArrayInputStream src, int limit) {
        super(new byte[0]);
        this.limit = limit;
        this.consumed = 0;
        this.src = src;
    }

    @Override
    public synchronized int read() {
        int val = -1;
        if (this.consumed < this.limit) {
            val = this.src.read();
            if (val != -1) {
                this.consumed += 1;
            }
        }
        return val;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public synchronized int read(byte[] buffer, int offset, int len) {
        int read = -1;
        // When the whole request fits, consumed grows by len.
        if ((this.consumed + len) <= this.limit) {
            read = this.src.read(buffer, offset, len);
            if (read != 0 && read != -1) {
                this.consumed += len;
            }
        } else {
            // Once the limit is reached, every read returns -1.
            if (this.limit - this.consumed <= 0) {
                return -1;
            }
            // The read is shortened to what remains. Example: limit 10, consumed 7, len 5 reads at
            // most 3 bytes.
            read = this.src.read(buffer, offset, this.limit - this.consumed);
            if (read != 0 && read != -1) {
                this.consumed = this.limit;
            }
        }
        return read;
    }

    @Override
    public long skip(long count) {
        if ((this.consumed + count) <= this.limit) {
            long skipped = this.src.skip(count);
            this.consumed += (int) skipped;
            return skipped;
        }

        // A skip past the limit is clamped to the remaining byte count.
        count = this.limit - this.consumed;
        long skipped = this.src.skip(count);
        this.consumed += (int) skipped;
        return skipped;
    }

    @Override
    public synchronized int available() {
        // Never reports more than the bytes left under the limit.
        return Math.min(this.limit - this.consumed, this.src.available());
    }

}
