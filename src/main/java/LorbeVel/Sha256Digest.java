package LorbeVel;

/** Implementation of the SHA-256 Secure Hash Algorithm. */
public class Sha256Digest extends BlockTransform {

    /** Round constants used in the hash algorithm. */
	public static final int[] roundConstants = {
		0x428A2F98,  0x71374491,  0xB5C0FBCF,  0xE9B5DBA5,  0x3956C25B,  0x59F111F1,  0x923F82A4,  0xAB1C5ED5,
		0xD807AA98,  0x12835B01,  0x243185BE,  0x550C7DC3,  0x72BE5D74,  0x80DEB1FE,  0x9BDC06A7,  0xC19BF174,
		0xE49B69C1,  0xEFBE4786,  0x0FC19DC6,  0x240CA1CC,  0x2DE92C6F,  0x4A7484AA,  0x5CB0A9DC,  0x76F988DA,
		0x983E5152,  0xA831C66D,  0xB00327C8,  0xBF597FC7,  0xC6E00BF3,  0xD5A79147,  0x06CA6351,  0x14292967,
		0x27B70A85,  0x2E1B2138,  0x4D2C6DFC,  0x53380D13,  0x650A7354,  0x766A0ABB,  0x81C2C92E,  0x92722C85,
		0xA2BFE8A1,  0xA81A664B,  0xC24B8B70,  0xC76C51A3,  0xD192E819,  0xD6990624,  0xF40E3585,  0x106AA070,
		0x19A4C116,  0x1E376C08,  0x2748774C,  0x34B0BCB5,  0x391C0CB3,  0x4ED8AA4A,  0x5B9CCA4F,  0x682E6FF3,
		0x748F82EE,  0x78A5636F,  0x84C87814,  0x8CC70208,  0x90BEFFFA,  0xA4506CEB,  0xBEF9A3F7,  0xC67178F2
	};

    /** Internal state of the hash. */
	protected int[] hashState = new int[8];

    /**
     * lengthHigh and lengthLow form a 64-bit bit count, high word first.
     */
    private int     bufferPos = 0;
    private byte[]  buffer = new byte[64];
    private int     lengthHigh = 0;
    private int     lengthLow = 0;
    private boolean finished = false;
    /**
     * Set once the bit count wraps past 2^64; further input is then dropped.
     */
    private boolean overflowed = false;

    protected void copyStateTo(Sha256Digest copy) {
        for (int i = 0; i < hashState.length; i++) {
            copy.hashState[i] = hashState[i];
        }
        copy.bufferPos = bufferPos;
        for (int i = 0; i < buffer.length; i++) {
            copy.buffer[i] = buffer[i];
        }
        copy.lengthHigh = lengthHigh;
        copy.lengthLow = lengthLow;
        copy.finished = finished;
        copy.overflowed = overflowed;
    }

    public Sha256Digest()
    { 
        super();
        // position holds the digest size in bits; 256 gives a 32-byte output.
        position = 256; // digest size in bits
        reset();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Sha256Digest copy = new Sha256Digest();
        copyStateTo(copy);
        return copy;
    }
    
	/** Reset the state of the object awaiting the next piece of data.
	  * The object may be reset at any time; any buffered input data
	  * will be discarded.
	  */
    @Override
	public void reset()
	{
        lengthHigh = lengthLow = 0;
        bufferPos = 0;
        hashState[0] = 0x6A09E667;
        hashState[1] = 0xBB67AE85;
        hashState[2] = 0x3C6EF372;
        hashState[3] = 0xA54FF53A;
        hashState[4] = 0x510E527F;
        hashState[5] = 0x9B05688C;
        hashState[6] = 0x1F83D9AB;
        hashState[7] = 0x5BE0CD19;
        finished = false;
        overflowed = false;
	}

    @Override
    public void init() { reset(); }

    private int rotr( int v, int s ) { return (v >>> s) | (v << (32 - s)); }

    @Override
	protected byte[] finishBlock()
	{
        // Padding runs only once, so later calls return the same digest until reset.
        if ( !finished ){
            padAndFinish();
            for ( int i=0; i < buffer.length; buffer[i++]=0 );
            lengthLow = lengthHigh = 0;
            finished = true;
        }

        // finish off with building the output
        data = new byte[position/8];
        for ( int i=0; i < data.length; i++ ){
            // Writes each state word big-endian: byte i comes from word i/4, highest byte first.
            data[i] = (byte)(hashState[i>>>2] >>> (((3-i)&3)<<3));
        }
        return data;
	}

    @Override
	protected void update( byte[] data, int off, int len )
	{
        if ( data == null ){
            throw new NullParameterException("data");
        }
        while ( len > 0 && !overflowed ){
            len--;
            buffer[ bufferPos++ ] = data[ off++ ];
            // Adds 8 bits per byte and carries into the high word when the low word wraps to zero.
            if ( (lengthLow += 8) == 0 ){
                if ( ++lengthHigh == 0 ){
                    overflowed = true;
                }
            }
            // A full 64-byte block is compressed at once, and processBlock resets bufferPos.
            if ( bufferPos == 64 ){
                processBlock();
            }
        }
	}

    private void processBlock() {
        int[] w = new int[64];

        for ( int i=0; i < 16; i++ ){
            w[i] =  (buffer[i<<2]   << 24) & 0xff000000;
            w[i] |= (buffer[(i<<2)+1] << 16) & 0x00ff0000;
            w[i] |= (buffer[(i<<2)+2] <<  8) & 0x0000ff00;
            w[i] |=  buffer[(i<<2)+3] & 0x000000ff;
        }

        for ( int i=16; i < 64; i++ ){
            int s0 = rotr(w[i-15],7) ^ rotr(w[i-15],18) ^ (w[i-15] >>> 3);
            int s1 = rotr(w[i-2],17) ^ rotr(w[i-2],19) ^ (w[i-2] >>> 10);
            w[i] = w[i-16] + s0 + w[i-7] + s1;
        }

        int a = hashState[0];
        int b = hashState[1];
        int c = hashState[2];
        int d = hashState[3];
        int e = hashState[4];
        int f = hashState[5];
        int g = hashState[6];
        int h = hashState[7];

        for ( int i=0; i < 64; i++ ){
            int t2 = (rotr(a,2) ^ rotr(a,13) ^ rotr(a,22)) + ((a & b) ^ (a & c) ^ (b & c));
            int t1 = h + (rotr(e,6) ^ rotr(e,11) ^ rotr(e,25)) + ((e & f) ^ (~e & g)) + roundConstants[i] + w[i];
            h = g;
            g = f;
            f = e;
            e = d + t1;
            d = c;
            c = b;
            b = a;
            a = t1 + t2;
        }

        hashState[0] += a; 
        hashState[1] += b; 
        hashState[2] += c; 
        hashState[3] += d;
        hashState[4] += e; 
        hashState[5] += f; 
        hashState[6] += g; 
        hashState[7] += h;

        bufferPos = 0;
    }

    private void padAndFinish() {
        // With more than 55 bytes there is no room for the 0x80 byte and the 8-byte length, so an
        // extra block is processed.
        if ( bufferPos > 55 ){
            buffer[bufferPos++] = (byte)0x80;
            while ( bufferPos < 64 ){
                buffer[bufferPos++] = (byte)0;
            }
            processBlock();
            while ( bufferPos < 56 ){
                buffer[bufferPos++] = (byte)0;
            }
        } else {
            buffer[bufferPos++] = (byte)0x80;
            while ( bufferPos < 56 ){
                buffer[bufferPos++] = (byte)0;
            }
        }
        // Writes the message length in bits big-endian into the last 8 bytes.
        buffer[56] = (byte)(lengthHigh >>> 24);
        buffer[57] = (byte)(lengthHigh >>> 16);
        buffer[58] = (byte)(lengthHigh >>> 8);
        buffer[59] = (byte)lengthHigh;
        buffer[60] = (byte)(lengthLow >>> 24);
        buffer[61] = (byte)(lengthLow >>> 16);
        buffer[62] = (byte)(lengthLow >>> 8);
        buffer[63] = (byte)lengthLow;
        processBlock();
    }
}
