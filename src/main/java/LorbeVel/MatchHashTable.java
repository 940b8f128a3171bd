package LorbeVel;

/**
 * The hash tables of the LZ match finders: the latest position of each 2-, 3- and 4-byte prefix,
 * found by CRC-32-based hashes of the bytes at the read position.
 */
final class MatchHashTable {
    private static final int HASH2_SIZE = 1 << 10;
    private static final int HASH3_SIZE = 1 << 16;
    private static final int[] CRC_TABLE = new int[256];

    static {
        for (int i = 0; i < 256; ++i) {
            int r = i;
            for (int j = 0; j < 8; ++j)
                r = (r & 1) != 0 ? (r >>> 1) ^ 0xEDB88320 : r >>> 1;
            CRC_TABLE[i] = r;
        }
    }

    private final int hash4Mask;
    private final int[] hash2Table = new int[HASH2_SIZE];
    private final int[] hash3Table = new int[HASH3_SIZE];
    private final int[] hash4Table;
    private int hash2Value;
    private int hash3Value;
    private int hash4Value;

    /** The 4-byte table grows with the dictionary: a power of two from 64 Ki up to 16 Mi entries. */
    MatchHashTable(int dictSize) {
        int h = dictSize - 1;
        h |= h >>> 1;
        h |= h >>> 2;
        h |= h >>> 4;
        h |= h >>> 8;
        h >>>= 1;
        h |= 0xFFFF;
        if (h > (1 << 24))
            h >>>= 1;
        hash4Table = new int[h + 1];
        hash4Mask = h;
    }

    /** Hashes the 2, 3 and 4 bytes at off. */
    void calcHashes(byte[] buf, int off) {
        int temp = CRC_TABLE[buf[off] & 0xFF] ^ (buf[off + 1] & 0xFF);
        hash2Value = temp & (HASH2_SIZE - 1);
        temp ^= (buf[off + 2] & 0xFF) << 8;
        hash3Value = temp & (HASH3_SIZE - 1);
        temp ^= CRC_TABLE[buf[off + 3] & 0xFF] << 5;
        hash4Value = temp & hash4Mask;
    }

    int getPos2() {
        return hash2Table[hash2Value];
    }

    int getPos3() {
        return hash3Table[hash3Value];
    }

    int getPos4() {
        return hash4Table[hash4Value];
    }

    /** Records pos as the latest position of the hashed prefixes. */
    void updateTables(int pos) {
        hash2Table[hash2Value] = pos;
        hash3Table[hash3Value] = pos;
        hash4Table[hash4Value] = pos;
    }

    /** Subtracts offset from every stored position (see LzMatchFinder.normalize). */
    void normalizeTables(int offset) {
        LzMatchFinder.normalize(hash2Table, offset);
        LzMatchFinder.normalize(hash3Table, offset);
        LzMatchFinder.normalize(hash4Table, offset);
    }
}
