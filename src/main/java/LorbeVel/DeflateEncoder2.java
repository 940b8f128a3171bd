package LorbeVel;

public class DeflateEncoder2 {
    int count;
    byte[] literals;
    short[] distances;
    /**
     * Order in which the code-length code lengths are sent in the dynamic block header, as fixed
     * by the deflate format (RFC 1951).
     */
    byte[] codeLengthOrder = new byte[19];
     RunLengthEncoder literalTree;
     RunLengthEncoder distanceTree;
     HuffmanTree codeLengthTree;

    public DeflateEncoder2()
    {
        super();
        this.codeLengthOrder[0] = 16;
        this.codeLengthOrder[1] = 17;
        this.codeLengthOrder[2] = 18;
        this.codeLengthOrder[3] = 0;
        this.codeLengthOrder[4] = 8;
        this.codeLengthOrder[5] = 7;
        this.codeLengthOrder[6] = 9;
        this.codeLengthOrder[7] = 6;
        this.codeLengthOrder[8] = 10;
        this.codeLengthOrder[9] = 5;
        this.codeLengthOrder[10] = 11;
        this.codeLengthOrder[11] = 4;
        this.codeLengthOrder[12] = 12;
        this.codeLengthOrder[13] = 3;
        this.codeLengthOrder[14] = 13;
        this.codeLengthOrder[15] = 2;
        this.codeLengthOrder[16] = 14;
        this.codeLengthOrder[17] = 1;
        this.codeLengthOrder[18] = 15;
        // 286 literal/length symbols and 30 distance symbols, with code lengths capped at 15 bits;
        // code-length codes are capped at 7 bits.
        this.literalTree = new RunLengthEncoder(286, 15);
        this.distanceTree = new RunLengthEncoder(30, 15);
        this.codeLengthTree = new HuffmanTree(19, 7);
        // Up to 16384 symbols are buffered per block; the add methods return true once the buffer
        // is full, and the caller must then write the block.
        this.literals = new byte[16384];
        this.distances = new short[16384];
        this.count = 0;
    }

    /**
     * Fresh trees drop the previous block's frequencies, so each block gets its own dynamic codes.
     */
    public void reset()
    {
        this.literalTree = new RunLengthEncoder(286, 15);
        this.distanceTree = new RunLengthEncoder(30, 15);
        this.codeLengthTree = new HuffmanTree(19, 7);

        for (int i = 0; i < 16384; i++)
        {
            this.literals[i] = 0;
            this.distances[i] = 0;
        }

        this.count = 0;
    }

    /**
     * Maps a match length minus 3 (0..255) to a length symbol. Values 0..7 give 257..264; each
     * halving adds 4, so 20 gives 257+4+4+5=270. 255 alone maps to 285.
     */
    private int lengthCode(int length)
    {
        if (length == 255)
        {
            return 285;
        }
        else
        {
            int n = 257;

            while (length >= 8)
            {
                n += 4;
                length >>= 1;
            }

            return n + length;
        }
    }

    /**
     * Maps a distance (1..32768) to a distance code by taking the high bits of distance-1. For
     * example, 100 gives 99, which becomes 12 with n=8+4=12, and the result is 12+0=12 after the
     * last test fails... 99>31 gives n=8 and 6, 6>3 gives n=10 and 3, so the code is 13.
     */
    private int distanceCode(int length)
    {
        length -= 1;
        int n = 0;

        if (length > 511)
        {
            n += 16;
            length >>= 8;
        }

        if (length > 31)
        {
            n += 8;
            length >>= 4;
        }

        if (length > 7)
        {
            n += 4;
            length >>= 2;
        }

        if (length > 3)
        {
            n += 2;
            length >>= 1;
        }

        return n + length;
    }

    /**
     * Records a plain byte; a zero distance slot marks the entry as a literal when the block is
     * written.
     */
    public boolean addLiteral(int literal)
    {
        this.literals[this.count] = (byte)literal;
        this.distances[this.count] = 0;
        this.count += 1;
        RunLengthEncoder l_literalTree = this.literalTree;
        l_literalTree.frequencies[literal] += 1;
        return (this.count == 16384);
    }

    /**
     * Here the first argument is stored minus 3 in the byte slot, and the second argument goes in
     * the distance slot. A length code is counted for the first and a distance code for the
     * second. The second argument must be non-zero, or the entry is later read back as a literal.
     */
    public boolean addMatch(int distance, int length)
    {
        this.literals[this.count] = (byte)(distance - 3);
        this.distances[this.count] = (short)length;
        this.count += 1;
        RunLengthEncoder l_literalTree = this.literalTree;
        l_literalTree.frequencies[lengthCode(distance - 3)] += 1;
        RunLengthEncoder l_distanceTree = this.distanceTree;
        l_distanceTree.frequencies[distanceCode(length)] += 1;
        return (this.count == 16384);
    }

    /**
     * The end-of-block symbol 256 is counted before the trees are built, so it always has a code.
     * Lengths must exist before codes are built, and both trees feed the code-length tree before
     * it is built.
     */
    public void writeBlock(BitOutputBuffer output, boolean final_)
        throws SshException
    {
        RunLengthEncoder l_literalTree = this.literalTree;
        l_literalTree.frequencies[256] += 1;
        this.literalTree.buildLengths();
        this.distanceTree.buildLengths();
        this.literalTree.buildCodes();
        this.distanceTree.buildCodes();
        this.literalTree.countFrequencies(this.codeLengthTree);
        this.distanceTree.countFrequencies(this.codeLengthTree);
        this.codeLengthTree.build();
        // At least 4 code-length entries are always sent. Trailing zero-length entries in the
        // fixed order are dropped.
        int hLEN = 4;

        for (int i = 18; i > hLEN; i--)
        {
            if (this.codeLengthTree.lengths[this.codeLengthOrder[i]] != 0)
            {
                hLEN = i + 1;
            }
        }

        // The block header holds BFINAL, then BTYPE 2 for dynamic Huffman codes, then HLIT, HDIST
        // and HCLEN.
        output.writeBits(final_ ? 1 : 0, 1);
        output.writeBits(2, 2);
        output.writeBits(this.literalTree.getCodeCount() - 257, 5);
        output.writeBits(this.distanceTree.getCodeCount() - 1, 5);
        output.writeBits(hLEN - 4, 4);

        for (int i = 0; i < hLEN; i++)
        {
            output.writeBits(this.codeLengthTree.lengths[this.codeLengthOrder[i]], 3);
        }

        this.literalTree.writeTo(output, this.codeLengthTree);
        this.distanceTree.writeTo(output, this.codeLengthTree);
        this.literalTree.setOutput(output);
        this.distanceTree.setOutput(output);

        for (int i = 0; i < this.count; i++)
        {
            if (this.distances[i] == 0)
            {
                this.literalTree.writeSymbol(this.literals[i] & 0xFF);
            }
            else
            {
                int length = this.literals[i] & 0xFF;
                int distance = this.distances[i] & 0xFFFF;
                int lengthCode = lengthCode(length);
                int distCode = distanceCode(distance);
                this.literalTree.writeSymbol(lengthCode);
                int unpackedLength;

                // Length symbols 261..284 carry (code-261)/4 extra bits. For example, 270 carries
                // 2 bits taken from the low bits of the stored length.
                if ((lengthCode >= 261) && (lengthCode <= 284))
                {
                    unpackedLength = ((lengthCode - 261) / 4);
                    output.writeBits(length & (1 << unpackedLength) - 1, unpackedLength);
                }

                this.distanceTree.writeSymbol(distCode);

                // Distance codes from 4 up carry (code-2)/2 extra bits from distance-1. For
                // example, code 13 carries 5 bits.
                if (distCode >= 4)
                {
                    unpackedLength = ((distCode - 2) / 2);
                    output.writeBits(distance - 1 & (1 << unpackedLength) - 1, unpackedLength);
                }
            }
        }

        this.literalTree.writeSymbol(256);
    }
}
