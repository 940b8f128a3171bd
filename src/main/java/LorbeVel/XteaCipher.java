package LorbeVel;

/**
 * 64-bit block cipher working on two big-endian 32-bit words. Key schedule values come from a
 * four-word key.
 */
public class XteaCipher extends AesCipherSpec {
    /**
     * The masks stop sign extension of each byte before the bytes are OR-ed together.
     */
    private static int readIntBe(byte[] data, int offset) {
        return (data[offset] << 24) & 0xff000000 | (data[offset + 1] << 16)
                & 0x00ff0000 | (data[offset + 2] << 8) & 0x0000ff00
                | (data[offset + 3]) & 0x000000ff;
    }

    private static void writeIntBe(int value, byte[] data, int offset) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    /**
     * Expects a key of at least 16 bytes and an output array of at least four ints.
     */
    static void toIntArray(byte[] key, int[] out) {
        for (int i = 0; i < 4; i++) {
            out[i] = readIntBe(key, i * 4);
        }
    }

    /**
     * Encrypts the 8-byte block in place. When diffPatternIndex is 0, the mixing adds v>>>5 to v
     * before the XOR with v<<4. Any other value XORs the shifts first and then adds v. The
     * decrypting side must use the same pattern and the same number of rounds.
     */
    static void encipher(byte[] block, int[] key, int rounds,
            int diffPatternIndex) {
        int delta = 0x9E3779B9;
        int sum = 0;
        int v0 = readIntBe(block, 0);
        int v1 = readIntBe(block, 4);
        if (diffPatternIndex == 0) {
            for (int i = 0; i < rounds; i++) {
                v0 += (((v1 << 4) ^ ((v1 >>> 5) + v1)) ^ (sum + key[sum & 3]));
                sum += delta;
                v1 += (((v0 << 4) ^ ((v0 >>> 5) + v0))
                        ^ (sum + key[(sum >>> 11) & 3]));
            }
        } else {
            for (int i = 0; i < rounds; i++) {
                v0 += ((((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]));
                sum += delta;
                v1 += ((((v0 << 4) ^ (v0 >>> 5)) + v0)
                        ^ (sum + key[(sum >>> 11) & 3]));
            }
        }
        writeIntBe(v0, block, 0);
        writeIntBe(v1, block, 4);
    }

    static void decipher(byte[] block, int[] key, int rounds,
            int diffPatternIndex) {
        int delta = 0x9E3779B9;
        // The starting sum must equal delta times rounds, wrapping mod 2^32. For 32 rounds that
        // product is 0xC6EF3720, which is used directly here.
        int sum = (rounds == 32) ? 0xC6EF3720 : (delta * rounds);
        int v0 = readIntBe(block, 0);
        int v1 = readIntBe(block, 4);
        // Runs the encrypting steps in reverse: v1 is undone before v0, and sum is decremented
        // between the two.
        if (diffPatternIndex == 0) {
            for (int i = 0; i < rounds; i++) {
                v1 -= (((v0 << 4) ^ ((v0 >>> 5) + v0))
                        ^ (sum + key[(sum >>> 11) & 3]));
                sum -= delta;
                v0 -= (((v1 << 4) ^ ((v1 >>> 5) + v1)) ^ (sum + key[sum & 3]));
            }
        } else {
            for (int i = 0; i < rounds; i++) {
                v1 -= ((((v0 << 4) ^ (v0 >>> 5)) + v0)
                        ^ (sum + key[(sum >>> 11) & 3]));
                sum -= delta;
                v0 -= ((((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + key[sum & 3]));
            }
        }
        writeIntBe(v0, block, 0);
        writeIntBe(v1, block, 4);
    }
}
