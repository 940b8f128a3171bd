package LorbeVel;

/**
 * 128-bit Murmur3 over the UTF-8 bytes of the strings written to it; the result is the two 64-bit
 * halves in decimal, joined together.
 */
public class Murmur3Hasher
        implements ByteBlockHandler
{
    private long firstHash;
    private long secondHash;
    private int length;
    private EncodingWriter sink;
    private byte[] tail = new byte[8];

    public Murmur3Hasher()
    {
        // The writer sends its encoded bytes back to handleBlock, which feeds update.
        this.sink = new EncodingWriter("utf-8", this);
        long seed = 3782874213L;
        this.firstHash = seed;
        this.secondHash = seed;
    }

    public void putString(String text)
            throws Exception
    {
        this.sink.write(text);
    }

    /**
     * Each call hashes its own 16-byte blocks and then its own tail. Input split across calls at
     * points that are not multiples of 16 hashes differently than the same bytes in one call.
     */
    public void update(byte[] data, int offset, int count)
    {
        long firstMultiplier = -8663945395140668459L;
        long secondMultiplier = 5545529020109919103L;

        // Rounds count down to a multiple of 16; count 37 gives 32 bytes of blocks and a 5-byte
        // tail.
        int blockEnd = offset + (count & ~0xF);

        for (int pos = offset; pos < blockEnd; pos += 16)
        {
            long firstBlock = readLongLE(data, pos);
            long secondBlock = readLongLE(data, pos + 8);

            long mixed = firstBlock * firstMultiplier;
            // A signed >> is used in these rotations, so on negative values the high bits fill
            // with ones instead of wrapping.
            this.firstHash ^= (mixed << 31 | mixed >> 33) * secondMultiplier;

            this.firstHash = this.firstHash << 27 | this.firstHash >> 37;
            this.firstHash += this.secondHash;
            this.firstHash = this.firstHash * 5L + 1390208809L;

            mixed = secondBlock * secondMultiplier;
            this.secondHash ^= (mixed << 33 | mixed >> 31) * firstMultiplier;

            this.secondHash = this.secondHash << 31 | this.secondHash >> 33;
            this.secondHash += this.firstHash;
            this.secondHash = this.secondHash * 5L + 944331445L;
        }

        // remaining bytes after the last full 16-byte block
        long secondTail = 0L;
        long firstTail = 0L;
        switch (count & 0xF)
        {
            // Each case falls through on purpose, so a tail of n bytes collects bytes n-1 down to
            // 0.
            case 15:
                secondTail = (data[blockEnd + 14] & 0xFFL) << 48;
            case 14:
                secondTail |= (data[blockEnd + 13] & 0xFFL) << 40;
            case 13:
                secondTail |= (data[blockEnd + 12] & 0xFFL) << 32;
            case 12:
                secondTail |= (data[blockEnd + 11] & 0xFFL) << 24;
            case 11:
                secondTail |= (data[blockEnd + 10] & 0xFFL) << 16;
            case 10:
                secondTail |= (data[blockEnd + 9] & 0xFFL) << 8;
            case 9:
                {
                    long mixed = (secondTail | data[blockEnd + 8] & 0xFFL) * secondMultiplier;
                    this.secondHash ^= (mixed << 33 | mixed >> 31) * firstMultiplier;
                }
            case 8:
                // No mask is needed because byte 7 is shifted to the top of the long, where the
                // sign bits are pushed out.
                firstTail = (long) data[blockEnd + 7] << 56;
            case 7:
                firstTail |= (data[blockEnd + 6] & 0xFFL) << 48;
            case 6:
                firstTail |= (data[blockEnd + 5] & 0xFFL) << 40;
            case 5:
                firstTail |= (data[blockEnd + 4] & 0xFFL) << 32;
            case 4:
                firstTail |= (data[blockEnd + 3] & 0xFFL) << 24;
            case 3:
                firstTail |= (data[blockEnd + 2] & 0xFFL) << 16;
            case 2:
                firstTail |= (data[blockEnd + 1] & 0xFFL) << 8;
            case 1:
                {
                    long mixed = (firstTail | data[blockEnd] & 0xFFL) * firstMultiplier;
                    this.firstHash ^= (mixed << 31 | mixed >> 33) * secondMultiplier;
                    break;
                }
            default:
                break;
        }

        this.length += count;
    }

    public String digest()
            throws Exception
    {
        // Flush first so that all buffered text has reached update before length is folded in.
        this.sink.flush();

        // Finishes by mixing into the running state, so a second call to digest does not give the
        // same value.
        this.firstHash ^= this.length;
        this.secondHash ^= this.length;

        this.firstHash += this.secondHash;
        this.secondHash += this.firstHash;

        this.firstHash = fmix64(this.firstHash);
        this.secondHash = fmix64(this.secondHash);

        this.firstHash += this.secondHash;
        this.secondHash += this.firstHash;

        return "" + this.firstHash + this.secondHash;
    }

    private static long fmix64(long value)
    {
        value = (value ^ value >>> 33) * -49064778989728563L;
        value = (value ^ value >>> 33) * -4265267296055464877L;
        value = value ^ value >>> 33;
        return value;
    }

    public static final long readLongLE(byte[] byteString, int pos) {
        // Reads 8 bytes as a little-endian long.
        return ((long)byteString[pos+7] << 56)
                |  ((byteString[pos+6] & 0xFFL) << 48)
                |  ((byteString[pos+5] & 0xFFL) << 40)
                |  ((byteString[pos+4] & 0xFFL) << 32)
                |  ((byteString[pos+3] & 0xFFL) << 24)
                |  ((byteString[pos+2] & 0xFFL) << 16)
                |  ((byteString[pos+1] & 0xFFL) << 8)
                |  ((byteString[pos] & 0xFFL));
    }

    @Override
    public void handleBlock(byte[] output, int offset, int bytesRead)
            throws Exception
    {
        update(output, offset, bytesRead);
    }

    public int hash32(String input, int seed)
    {
        // Uses the platform default charset, unlike the UTF-8 used for the 128-bit hash.
        return murmur32(input.getBytes(), 0, input.getBytes().length, seed);
    }

    public static int murmur32(byte[] key, int offset, int length, int seed)
    {
        int firstMultiplier = -862048943;
        int secondMultiplier = 461845907;

        int hash = seed;
        // Rounds length down to a multiple of 4; length 7 gives one block and a 3-byte tail.
        int roundedEnd = offset + (length & 0xFFFFFFFC);

        for (int i = offset; i < roundedEnd; i += 4)
        {
            int block = key[i] & 0xFF | (key[(i + 1)] & 0xFF) << 8 | (key[(i + 2)] & 0xFF) << 16 | key[(i + 3)] << 24;
            block *= firstMultiplier;
            block = block << 15 | block >>> 17;
            block *= secondMultiplier;

            hash ^= block;
            hash = hash << 13 | hash >>> 19;
            hash = hash * 5 + -430675100;
        }
        int block = 0;
        switch (length & 0x3)
        {
            // Falls through on purpose; the tail is mixed only when 1 to 3 bytes are left.
            case 3:
                block ^= (key[(roundedEnd + 2)] & 0xFF) << 16;
            case 2:
                block ^= (key[(roundedEnd + 1)] & 0xFF) << 8;
            case 1:
                block ^= key[roundedEnd] & 0xFF;
                block *= firstMultiplier;
                block = block << 15 | block >>> 17;
                block *= secondMultiplier;
                hash ^= block;
        }
        // The result depends on the length as well as the bytes, so inputs that differ only in
        // trailing zero bytes still hash differently.
        hash ^= length;
        hash = (hash ^ hash >>> 16) * -2048144789;
        hash = (hash ^ hash >>> 13) * -1028477387;
        hash ^= hash >>> 16;
        return hash;
    }
}
