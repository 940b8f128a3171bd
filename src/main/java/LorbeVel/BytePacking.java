package LorbeVel;

/**
 * Little-endian packing of 64-bit words into bytes (the lane order of Keccak / SHA-3).
 */
final class BytePacking {
    private BytePacking() {
    }

    static long readLong(byte[] b, int off) {
        long v = 0;
        for (int i = 7; i >= 0; i--) v = (v << 8) | (b[off + i] & 0xFFL);
        return v;
    }

    static void writeLong(long v, byte[] b, int off) {
        for (int i = 0; i < 8; i++) b[off + i] = (byte) (v >>> (8 * i));
    }
}
