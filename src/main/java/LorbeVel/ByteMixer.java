package LorbeVel;

/**
 * Mixes a byte into a 32-bit state with one step of CRC-32 (the update of the PKZIP stream keys).
 */
final class ByteMixer {
    private static final int[] TABLE = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            TABLE[n] = c;
        }
    }

    private ByteMixer() {
    }

    static int mix(int state, byte b) {
        return TABLE[(state ^ b) & 0xFF] ^ (state >>> 8);
    }
}
