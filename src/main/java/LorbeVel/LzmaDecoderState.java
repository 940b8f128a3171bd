package LorbeVel;

/**
 * Probability tables and repeat distances for an LZMA decoder; posBits is the number of position
 * bits, so mask is 2^posBits - 1.
 */
abstract class LzmaDecoderState
{
    final int mask;
    final int[] reps;
    final CoderState rangeCoder;
    final short[][] isMatch;
    final short[] isRep;
    final short[] isRepG0;
    final short[] isRepG1;
    final short[] isRepG2;
    final short[][] isRep0Long;
    final short[][] posSlot;
    final short[][] posDecoders;
    final short[] align;
    
    /**
     * Maps a match length to one of four distance tables: 2→0, 3→1, 4→2, and 5 or more→3.
     */
    static final int lenToPosState(final int len) {
        return (len < 6) ? (len - 2) : 3;
    }
    
    LzmaDecoderState(final int posBits) {
        this.reps = new int[4];
        this.rangeCoder = new CoderState();
        this.isMatch = new short[12][16];
        this.isRep = new short[12];
        this.isRepG0 = new short[12];
        this.isRepG1 = new short[12];
        this.isRepG2 = new short[12];
        this.isRep0Long = new short[12][16];
        this.posSlot = new short[4][64];
        // Holds a pair of tables for each size 2, 4, 8, 16 and 32.
        this.posDecoders = new short[][] { new short[2], new short[2], new short[4], new short[4], new short[8], new short[8], new short[16], new short[16], new short[32], new short[32] };
        this.align = new short[16];
        this.mask = (1 << posBits) - 1;
    }
    
    /**
     * Must run before each new stream: clears the four repeat distances and sets every probability
     * table back to its initial value.
     */
    void reset() {
        this.reps[0] = 0;
        this.reps[1] = 0;
        this.reps[2] = 0;
        this.reps[3] = 0;
        this.rangeCoder.reset();
        for (int i = 0; i < this.isMatch.length; ++i) {
            Probabilities.init(this.isMatch[i]);
        }
        Probabilities.init(this.isRep);
        Probabilities.init(this.isRepG0);
        Probabilities.init(this.isRepG1);
        Probabilities.init(this.isRepG2);
        for (int j = 0; j < this.isRep0Long.length; ++j) {
            Probabilities.init(this.isRep0Long[j]);
        }
        for (int k = 0; k < this.posSlot.length; ++k) {
            Probabilities.init(this.posSlot[k]);
        }
        for (int l = 0; l < this.posDecoders.length; ++l) {
            Probabilities.init(this.posDecoders[l]);
        }
        Probabilities.init(this.align);
    }
    
    abstract class LenCoder
    {
        final short[] choice;
        final short[][] lowCoder;
        final short[][] midCoder;
        final short[] highCoder;
        
        LenCoder() {
            this.choice = new short[2];
            this.lowCoder = new short[16][8];
            this.midCoder = new short[16][8];
            this.highCoder = new short[256];
        }
        
        void reset() {
            Probabilities.init(this.choice);
            for (int i = 0; i < this.lowCoder.length; ++i) {
                Probabilities.init(this.lowCoder[i]);
            }
            // Loops over lowCoder.length, which is valid only while midCoder has the same 16 rows.
            for (int j = 0; j < this.lowCoder.length; ++j) {
                Probabilities.init(this.midCoder[j]);
            }
            Probabilities.init(this.highCoder);
        }
    }
    
    abstract class LiteralCoder
    {
        private final int literalBits;
        private final int literalPosMask;
        
        LiteralCoder(final int literalBits, final int literalPosBits) {
            this.literalBits = literalBits;
            this.literalPosMask = (1 << literalPosBits) - 1;
        }
        
        /**
         * The top literalBits of the previous byte prevByte plus the masked low bits of position pos
         * choose the subcoder. Example: literalBits 3 with prevByte 0xE0 gives 7, and position bits
         * set to 1 add 8.
         */
        final int getSubcoder(final int prevByte, final int pos) {
            return (prevByte >> 8 - this.literalBits) + ((pos & this.literalPosMask) << this.literalBits);
        }
        
        abstract class LiteralProbs
        {
            final short[] probs;
            
            LiteralProbs() {
                // 768 = 3 × 256 probabilities per literal subcoder.
                this.probs = new short[768];
            }
            
            void reset() {
                Probabilities.init(this.probs);
            }
        }
    }
}
