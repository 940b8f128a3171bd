package LorbeVel;

/**
 * Output window for LZ-style decompression: bytes are written up to a limit,
 * copied from earlier positions of the window and read out in order.
 */
public class SlidingWindowBuffer
{
    static int minMatchLength = 5;
    static int bufferSlack = 10;

    private long readPos = 0;
    private long startPos;
    private long writePos;
    private long limit;

    ByteBuilder buffer = new ByteBuilder();

    public SlidingWindowBuffer()
    {
        this.startPos = 0;
        this.writePos = 0;
    }

    // Limit relative to the current write position
    public void setLimit(long limit) {
        // The limit is absolute. For example, writePos 100 with setLimit(50) allows writing up to
        // position 150.
        this.limit = this.writePos + limit;
    }

    /**
     * Returns the number of bytes available for read.
     */
    public int available() {
        return (int)(this.writePos - this.readPos);
    }

    public int read(byte[] target, int offset, int length) {
        // The end position is capped at writePos, so a read may return fewer bytes than requested,
        // and 0 when nothing is available.
        int adjustedLength = (int)(this.readPos + length);
        if (adjustedLength > this.writePos) {
            adjustedLength = (int)this.writePos;
        }

        byte[] array = this.buffer.copyRange(
                (int)this.readPos, adjustedLength
        );
        System.arraycopy(
                array, 0,
                target, offset,
                array.length
        );

        this.readPos += array.length;

        return array.length;
    }


    public boolean write(byte[] b, int offset, int length) {
        int thisWritePos = (int)this.writePos;

        // Limit check
        long gap = this.limit - thisWritePos;
        // A write that would cross the limit is rejected entirely, and nothing is written.
        if (gap < length) {
            return false;
        }

        this.writeAt(
                thisWritePos, b, offset, length
        );

        this.writePos = thisWritePos + length;

        return true;
    }

    private static void copyBytes(byte[] source, int srcPos, byte[] target, int targetPos, int length)
    {
        for(int i = 0; i < length; ++i) {
            target[targetPos + i] = source[srcPos + i];
        }
    }

    private void writeAt(int pos, byte[] source, int offset, int length) {
        for(int i = 0; i < length; ++i) {
            // Append past the end, overwrite inside the stored data
            byte val = source[offset + i];
            int addPos = pos + i;
            if( addPos >= this.buffer.size() ) {
                this.buffer.append(val);
            } else {
                this.buffer.array()[addPos] = val;
            }
        }
    }

    public boolean copyMatch(int distance, int length) {
        int thisWritePos = (int)this.writePos;

        // Limit check
        long gap = this.limit - thisWritePos;
        assert thisWritePos >= this.startPos;

        // The distance must not reach before the start of the stored data
        if ( thisWritePos - this.startPos <= distance - 1) {
            return false;
        }

        // Short match: copy 16 bytes in two 8-byte steps
        if (length <= 16 && distance >= 8 && gap >= 16L) {
            byte[] fiveBytes = new byte[8];
            copy8Bytes(
                    this.buffer.array(), thisWritePos - distance,
                    fiveBytes, 0
            );
            this.writeAt(
                    thisWritePos, fiveBytes, 0, fiveBytes.length
            );

            copy8Bytes(
                    this.buffer.array(), thisWritePos - distance + 8,
                    fiveBytes, 0
            );
            this.writeAt(
                    thisWritePos + 8, fiveBytes, 0, fiveBytes.length
            );
        } else {
            // Grow the buffer if the copy extends past its end
            byte[] writeBuf = this.buffer.array();
            int finalEnd = thisWritePos + length;
            int remaining = finalEnd - this.buffer.size();
            if (remaining > 0) {
                this.buffer.append(new byte[remaining]);
                writeBuf = this.buffer.array();
            }

            // With slack to spare, a plain forward loop is used. Since it copies byte by byte from
            // low to high, overlapping copies still repeat the pattern.
            if (gap >= length + bufferSlack) {
                copyBytes(
                        writeBuf, thisWritePos - distance,
                        writeBuf, thisWritePos, length
                );
            } else {
                if (gap >= length) {
                    copyLoop(
                            writeBuf, thisWritePos - distance,
                            writeBuf, thisWritePos, length
                    );
                } else {
                    return false;
                }
            }
        }

        this.writePos = thisWritePos + length;

        return true;
    }

    // Sequential byte copy, so overlapping ranges repeat earlier output
    static void copyLoop(byte[] source, int srcPos, byte[] target, int targetPos, int length)
    {
        assert length > 0;
        do
        {
                target[targetPos++] = source[srcPos++];
        }
        while (--length > 0);
    }

    /**
     * Copies a short run from values with two 8-byte copies when enough source
     * bytes and window space are left.
     */
    public boolean tryFastCopy(byte[] values, int start, int available, int length)
    {
        int thisWritePos = (int)this.writePos;

        // Limit check
        long gap = this.limit - thisWritePos;

        // Requiring 16 + minMatchLength source bytes ensures both 8-byte reads stay inside values,
        // even though only length bytes count toward writePos.
        if (length <= 16
                && available >= 16 + minMatchLength
                && gap >= 16L)
        {
            byte[] fiveBytes = new byte[8];

            copy8Bytes(
                    values, start,
                    fiveBytes, 0
            );
            this.writeAt(
                    thisWritePos, fiveBytes, 0, fiveBytes.length
            );

            copy8Bytes(
                    values, start + 8,
                    fiveBytes, 0
            );
            this.writeAt(
                    thisWritePos + 8, fiveBytes, 0, fiveBytes.length
            );

            this.writePos = thisWritePos + length;

            return true;
        } else
        {
            return false;
        }
    }

    private static void copy8Bytes(byte[] source, int srcPos, byte[] target, int targetPos)
    {
        System.arraycopy(
                source, srcPos, target, targetPos,
                8
        );
    }
}
