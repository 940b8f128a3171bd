package LorbeVel;

import java.util.Random;

public class CountMinSketch {

    /** width */
    private int width;
    /** depth */
    private int depth;
    /** table */
    private int[][] table;

    /** hashA */
    private long[] hashMultipliers;
    /** hashB */
    private long[] hashOffsets;

    /** 哈希生成器 */
    private Murmur3Hasher hasher;

    /** hashSeed */
    private int seed;

    /**
     * Sizes come from the error bounds. With eps = 0.01 the width is ceil(271.8) = 272; with delta
     * = 0.01 the depth is ceil(ln 100) = ceil(4.6) = 5.
     */
    public CountMinSketch(double delta, double eps) {
        /*
         * Width and depth:
         * w = ⌈e / ε⌉
         * d = ⌈ln(1 / δ)⌉
         * e is base of natural logarithm.
         */
        this.width = (int) Math.ceil(Math.exp(1.0) / eps);
        this.depth = (int) Math.ceil(Math.log(1.0 / delta));

        /* Init the hash seeds */
        initHashes();

        this.hasher = new Murmur3Hasher();

        /* Init the table */
        this.table = new int[depth][width];
    }

    /**
     * Add a new item to this sketch.
     *
     * @param item new Item
     */
    public void add(String item) {
        int hashCode = Math.abs(hashKey(item) % Integer.MAX_VALUE);
        for (int i = 0; i < depth; ++i) {
            // Each row uses its own multiplier and offset, so one item lands in a different column
            // in each row.
            int j = bucketIndex(i, hashCode);
            ++table[i][j];
        }
    }

    /**
     * Returns the count of the key
     *
     * @param key target item
     *
     * @return count of the key
     */
    public int estimate(String key) {
        
        // Starts at the maximum so the first row always replaces it. If depth is 0 (delta of 1 or
        // more), this value is what gets returned.
        int res = Integer.MAX_VALUE;
        int hashCode = Math.abs(hashKey(key) % Integer.MAX_VALUE);

        for (int i = 0; i < depth; ++ i) {
            int j = bucketIndex(i, hashCode);
            // Other items can share a column but never subtract from it, so the minimum over rows
            // never undercounts. A key that was never added can still get a nonzero result.
            res = Math.min(table[i][j], res);
        }

        return res;
    }

    /** Hashes the key with the seed. */
    private int hashKey(String key) {
        return hasher.hash32(key, this.seed);
    }

    /** Hashes using the ith hash function, and maps to a column index. */
    private int bucketIndex(int i, int hash) {
        // The multiplier and hash are both below 2^31, so the product fits in a long. The result
        // is reduced modulo 2147483647 and then modulo width.
        return (int) ((hashMultipliers[i] * hash + hashOffsets[i]) % 2147483647L % width);
    }

    /** Initializes the random hash coefficients and the seed. */
    private void initHashes() {
        hashMultipliers = new long[depth];
        hashOffsets = new long[depth];
        Random r = new Random();
        // One seed is shared by every row. Only the per-row coefficients differ.
        seed = r.nextInt(Integer.MAX_VALUE);
        for (int i = 0; i < depth; ++i) {
            hashMultipliers[i] = (long) (r.nextDouble() * (Integer.MAX_VALUE - 1));
            hashOffsets[i] = (long) (r.nextDouble() * (Integer.MAX_VALUE - 1));
        }
    }

    
}
