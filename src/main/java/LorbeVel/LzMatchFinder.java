package LorbeVel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the LZ match finders: keeps a sliding input buffer and compares the bytes
 * at the read position with earlier data.
 */
public abstract class LzMatchFinder
{

    final byte[] buffer;
    // Position of the current byte; -1 until started
    int readPos = -1;
    private int lengthLimitPos = -1;
    // True once all input has been added
    private boolean finishing = false;
    private int writePos = 0;
    // Skips postponed until enough input is available
    private int pendingSkip = 0;

    // Bytes kept before the read position
    private final int keepSizeBefore;
    // Bytes needed after the read position
    private final int keepSizeAfter;
    final int matchLenLimit;

    final int depthLimit;

    // Subtracts subValue from every position, clamping at zero
    static void normalize(
            int[] positions, int subValue
    )
    {
        for (int i = 0; i < positions.length; ++i)
        {
            if (positions[i] <= subValue)
            {
                positions[i] = 0;
            } else
            {
                positions[i] -= subValue;
            }
        }
    }

    /**
     * The buffer must hold the history, the lookahead and an extra reserve. The reserve is half
     * the dictionary plus 256 KiB, capped at 512 MiB, so a 1 MiB dictionary gets 768 KiB of
     * reserve.
     */
    private static int calcBufferSize(int dic, int before, int after, int depthLimitIn)
    {
        final int reservedArrSize = dic / 2 + (256 << 10);
        final int maxSize = 512 << 20;
        return before + dic + (after + depthLimitIn) + Math.min(reservedArrSize, maxSize);
    }

    public static LzMatchFinder create(int dic, int before, int after, int numBinSearchesIn, int depthLimit, int type, int reduceSizeIn)
    {
        switch (type) {
            case 4:
                return new HashMatchFinder(
                        dic, before, after, numBinSearchesIn, depthLimit,
                        reduceSizeIn
                );
            case 20:
                return new HashChainMatcher(
                        dic, before, after, numBinSearchesIn, depthLimit,
                        reduceSizeIn
                );
            default:
                throw new IllegalArgumentException();
        }
    }

    LzMatchFinder(
            int dic, int before, int after, int numBinSearchesIn, int depthLimitIn
    )
    {
        this.buffer = new byte[calcBufferSize(dic, before, after, depthLimitIn)];

        this.keepSizeBefore = before + dic;
        this.keepSizeAfter = after + depthLimitIn;
        this.matchLenLimit = depthLimitIn;
        // Note the crossed names: matchLenLimit takes depthLimitIn, and depthLimit takes
        // numBinSearchesIn.
        this.depthLimit = numBinSearchesIn;
    }

    /**
     * Loads up to len trailing bytes of inputArr as a preset dictionary.
     */
    public void preload(int len, byte[] inputArr)
    {
        assert !this.isStarted();
        assert this.writePos == 0;

        if (inputArr != null)
        {
            len = Math.min(inputArr.length, len);
            // Only the last len bytes of the input are loaded, and they are skipped rather than
            // searched, so they act as history only.
            System.arraycopy(inputArr, inputArr.length - len, this.buffer, 0, len);
            this.writePos += len;
            this.skip(len);
        }
    }

    /**
     * Moves the kept data to the start of the buffer.
     */
    private void moveWindow()
    {
        // 16-byte aligned move offset
        final int moveOffset = (this.readPos + 1 - this.keepSizeBefore) & ~0x0F;
        final int moveCount = this.writePos - moveOffset;

        System.arraycopy(this.buffer, moveOffset, this.buffer, 0, moveCount);

        this.readPos -= moveOffset;
        this.lengthLimitPos -= moveOffset;
        this.writePos -= moveOffset;
    }

    /**
     * Copies as much input as fits into the buffer and returns the number of bytes taken.
     */
    public int appendInput(byte[] value, int offset, int length)
    {
        assert !this.finishing;

        // The window is moved only once the read position gets within keepSizeAfter of the buffer
        // end, which frees space at the tail.
        if (this.readPos >= (this.buffer.length - this.keepSizeAfter))
        {
            this.moveWindow();
        }

        final int avail = this.buffer.length - this.writePos;
        if (length > avail)
        {
            length = avail;
        }

        System.arraycopy(value, offset, this.buffer, this.writePos, length);
        this.writePos += length;
        if (this.writePos >= this.keepSizeAfter)
        {
            // Until keepSizeAfter bytes have been written, lengthLimitPos stays unchanged, and
            // matching cannot advance past it.
            this.lengthLimitPos = this.writePos - this.keepSizeAfter;
        }
        // Catch up on skips postponed for lack of input
        if (this.pendingSkip > 0 && this.readPos < this.lengthLimitPos)
        {
            // readPos is rewound by the skips that were counted, so skip can redo them now that
            // input has arrived.
            this.readPos -= this.pendingSkip;
            final int toSkip = this.pendingSkip;
            this.pendingSkip = 0;
            this.skip(toSkip);
            assert this.pendingSkip < toSkip;
        }

        return length;
    }

    public boolean isStarted()
    {
        return this.readPos != -1;
    }

    public void markAtEnd()
    {
        this.lengthLimitPos = this.writePos - 1;
    }

    /**
     * Marks that all input has been added.
     */
    public void finishInput()
    {
        // Once input is finished, lengthLimitPos allows the read position to reach the last
        // written byte, so the tail gets processed with shorter lookahead.
        this.lengthLimitPos = this.writePos - 1;
        this.finishing = true;
        if (this.pendingSkip > 0)
        {
            this.readPos -= this.pendingSkip;
            final int toSkip = this.pendingSkip;
            this.pendingSkip = 0;
            this.skip(toSkip);
        }
    }

    public boolean hasEnoughAhead(int size)
    {
        return this.readPos - size < this.lengthLimitPos;
    }

    public void writeMatch(OutputStream outStream, int dist, int size)
            throws IOException
    {
        // A distance of 1 means the byte at the current read position, so the match starts at
        // readPos + 1 - dist.
        outStream.write(this.buffer, this.readPos + 1 - dist, size);
    }

    /**
     * Returns the number of bytes available from the read position on.
     */
    public int getAvailable()
    {
        assert this.isStarted();
        return this.writePos - this.readPos;
    }

    public int getCurrentPos()
    {
        return this.readPos;
    }

    public int getByteAt(int absPos)
    {
        return this.buffer[this.readPos - absPos] & 0xFF;
    }

    public int peekByte(int index, int distanceIn)
    {
        return this.buffer[this.readPos + index - distanceIn] & 0xFF;
    }

    /**
     * Length of the match at the read position against the data index + 1 bytes back, up to len.
     */
    public int getMatchLen(int index, int len)
    {
        final int i = this.readPos - index - 1;
        int nr = 0;
        while (nr < len && this.buffer[this.readPos + nr] == this.buffer[i + nr])
        {
            nr += 1;
        }
        return nr;
    }

    /**
     * Same as getMatchLen, starting index bytes after the read position.
     */
    public int getMatchLenAt(int index, int distanceIn, int len)
    {
        index += this.readPos;
        final int i = index - distanceIn - 1;
        int nr = 0;
        while (nr < len && this.buffer[index + nr] == this.buffer[i + nr])
        {
            nr += 1;
        }
        return nr;
    }

    /**
     * Checks that every found match has the length it claims.
     */
    public boolean isMatchValid(IndexBuffer matches)
    {
        final int reachableMaxLen = Math.min(this.getAvailable(), this.matchLenLimit);
        for (int j = 0; j < matches.count; ++j)
        {
            final int len = matches.keys[j];
            final int d = matches.values[j];
            if (this.getMatchLen(d, reachableMaxLen) != len)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Advances the read position and returns the bytes available, or 0 when the
     * step has to wait for more input.
     */
    int moveAndSkip(int maxLen, int suffCount)
    {
        assert maxLen >= suffCount;
        this.readPos += 1;
        int size = this.writePos - this.readPos;
        // Outside finishing mode, a step with fewer than maxLen bytes ahead is postponed. The step
        // is counted in pendingSkip and returns 0, and appendInput replays it later.
        if (size < maxLen && (size < suffCount || !this.finishing))
        {
            this.pendingSkip += 1;
            size = 0;
        }
        return size;
    }

    public abstract IndexBuffer findMatches(
    );

    public abstract void skip(int len);
}
