package LorbeVel;

import java.io.IOException;

/**
 * Bit-tree decoder over 2^numBits probabilities; index 1 is the root, so slot 0 is never used.
 */
public class BitTreeDecoder
{
    short[] probs;
    int numBits;

    public BitTreeDecoder(int numBits)
    {
        this.numBits = numBits;
        probs = new short[1 << numBits];
    }

    public void init()
    {
        RangeDecoder.initBitModels(probs);
    }

    public int decode(RangeDecoder coder) throws IOException
    {
        int m = 1;
        for (int i = numBits; i != 0; i--)
            m = (m << 1) + coder.decodeBit(probs, m);
            // m starts with a leading 1 bit, so subtracting 1<<numBits gives a symbol in
            // 0..2^numBits-1.
            return m - (1 << numBits);
    }

    /**
     * Same tree walk, but the first bit decoded is the lowest bit of the symbol.
     */
    public int reverseDecode(RangeDecoder coder) throws IOException
    {
        int m = 1;
        int symbol = 0;
        for (int i = 0; i < numBits; i++)
        {
            int bit = coder.decodeBit(probs, m);
            m = (m << 1) + bit;
            symbol |= (bit << i);
        }
        return symbol;
    }

    /**
     * The same walk over a shared array that starts at startIndex.
     */
    public static int reverseDecodeModels(short[] probs, int startIndex, RangeDecoder coder, int numBits) throws IOException
    {
        int m = 1;
        int symbol = 0;
        for (int i = 0; i < numBits; i++)
        {
            int bit = coder.decodeBit(probs, startIndex + m);
            m = (m << 1) + bit;
            symbol |= (bit << i);
        }
        return symbol;
    }
}
