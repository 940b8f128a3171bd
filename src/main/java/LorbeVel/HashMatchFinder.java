package LorbeVel;

/**
 * Hash-chain match finder: the hash of the 4 bytes at each position leads to the latest earlier
 * position with the same hash, and each position links to the one before it; candidates are
 * followed back up to the search depth. Faster and less thorough than HashChainMatcher.
 */
final class HashMatchFinder extends LzMatchFinder {
    private final MatchHashTable table;
    private final int[] chain;
    private final IndexBuffer matches;
    private final int searchDepth;
    private final int windowSize;

    private int position = -1;
    private int sequence;

    /**
     * niceLen is the length at which a match is taken at once, matchLenMax the longest match; a
     * non-positive depth selects 4 + niceLen / 4 steps.
     */
    HashMatchFinder(int dictSize, int beforeSize, int afterSize, int niceLen, int matchLenMax, int depth) {
        super(dictSize, beforeSize, afterSize, niceLen, matchLenMax);
        windowSize = dictSize + 1;
        sequence = windowSize;
        table = new MatchHashTable(dictSize);
        chain = new int[windowSize];
        matches = new IndexBuffer(niceLen - 1);
        searchDepth = depth > 0 ? depth : 4 + niceLen / 4;
    }

    /** Moves to the next byte; returns the bytes available there, 0 when input is needed first. */
    private int moveWindow() {
        int avail = moveAndSkip(4, 4);
        if (avail != 0) {
            if (++sequence == Integer.MAX_VALUE) {
                int offset = Integer.MAX_VALUE - windowSize;
                table.normalizeTables(offset);
                normalize(chain, offset);
                sequence -= offset;
            }
            if (++position == windowSize)
                position = 0;
        }
        return avail;
    }

    @Override
    public IndexBuffer findMatches() {
        matches.count = 0;
        int maxLen = matchLenLimit;
        int niceLen = depthLimit;
        int avail = moveWindow();
        if (avail < maxLen) {
            if (avail == 0)
                return matches;
            maxLen = avail;
            if (niceLen > avail)
                niceLen = avail;
        }

        table.calcHashes(buffer, readPos);
        int delta2 = sequence - table.getPos2();
        int delta3 = sequence - table.getPos3();
        int currentMatch = table.getPos4();
        table.updateTables(sequence);
        chain[position] = currentMatch;

        int lenBest = 0;
        if (delta2 < windowSize && buffer[readPos - delta2] == buffer[readPos]) {
            lenBest = 2;
            matches.keys[0] = 2;
            // Distances are reported minus one.
            matches.values[0] = delta2 - 1;
            matches.count = 1;
        }
        if (delta2 != delta3 && delta3 < windowSize && buffer[readPos - delta3] == buffer[readPos]) {
            lenBest = 3;
            matches.values[matches.count++] = delta3 - 1;
            delta2 = delta3;
        }
        if (matches.count > 0) {
            while (lenBest < maxLen && buffer[readPos + lenBest - delta2] == buffer[readPos + lenBest])
                ++lenBest;
            matches.keys[matches.count - 1] = lenBest;
            if (lenBest >= niceLen)
                return matches;
        }
        if (lenBest < 3)
            lenBest = 3;

        int depth = searchDepth;
        while (true) {
            int delta = sequence - currentMatch;
            if (depth-- == 0 || delta >= windowSize)
                return matches;
            currentMatch = chain[position - delta + (delta > position ? windowSize : 0)];
            if (buffer[readPos + lenBest - delta] == buffer[readPos + lenBest] && buffer[readPos - delta] == buffer[readPos]) {
                int len = 0;
                while (++len < maxLen)
                    if (buffer[readPos + len - delta] != buffer[readPos + len])
                        break;
                if (len > lenBest) {
                    lenBest = len;
                    matches.keys[matches.count] = len;
                    matches.values[matches.count] = delta - 1;
                    ++matches.count;
                    if (len >= niceLen)
                        return matches;
                }
            }
        }
    }

    @Override
    public void skip(int len) {
        while (len-- > 0) {
            if (moveWindow() != 0) {
                table.calcHashes(buffer, readPos);
                chain[position] = table.getPos4();
                table.updateTables(sequence);
            }
        }
    }
}
