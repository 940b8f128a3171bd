package LorbeVel;

/**
 * CRC-32 check value that can be fed in pieces; the register starts at all ones and getValue
 * inverts it.
 */
public class Crc32 {
    /** Lookup table for the reflected CRC-32 polynomial 0xEDB88320. */
    public static final int crcTable[] = new int[256];

    static {   // ----- Build the table; do it once only.
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) c = 0xEDB88320 ^ (c >>> 1);
                else c >>>= 1;
            }
            crcTable[n] = c;
        }

    }

    int crc = 0xFFFFFFFF;
    public Crc32() {
    }

    public void reset() {
        crc = 0xFFFFFFFF;
    }

    public void update(byte b[], int off, int len) {
        for (int i = 0; i < len; i++) {
            // Masking with 0xff discards the sign extension of negative bytes.
            crc = crcTable[(crc ^ b[off + i]) & 0xff] ^ (crc >>> 8);
        }
    }

    public void updateByte(int b) {
        crc = crcTable[(crc ^ b) & 0xff] ^ (crc >>> 8);
    }

    public int getValue() {
        return ~crc;
    }
}
