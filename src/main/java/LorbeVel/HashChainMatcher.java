package LorbeVel;

// 通过成对链接保存先前位置的匹配查找器
final class HashChainMatcher extends LzMatchFinder {
    private final MatchHashTable table;
    private final int[] chain;
    private final IndexBuffer matches;
    private final int depthLimit2;
    private final int windowSize;

    private int position = -1;
    private int sequence;

    /**
     * windowSize is one more than the dictionary size, and each window position owns two link
     * slots in chain. sequence starts at windowSize, so a zero link gives a delta of at least
     * windowSize and counts as no candidate.
     */
    HashChainMatcher(int dictSize, int beforeSize, int afterSize, int depthLimit, int nn, int depthLimit2)
    {
        super(dictSize, beforeSize, afterSize, depthLimit, nn);
        windowSize = dictSize + 1;
        sequence = windowSize;
        this.table = new MatchHashTable(dictSize);
        this.chain = new int[windowSize * 2];
        this.matches = new IndexBuffer(depthLimit - 1);
        // A non-positive depthLimit2 selects a default depth. For example, depthLimit 64 gives 16
        // + 32 = 48 steps.
        this.depthLimit2 = depthLimit2 > 0 ? depthLimit2 : 16 + ((depthLimit) / 2);
    }

    /**
     * Returns the number of bytes available at the new position. Zero means nothing can be
     * processed, and sequence and position are then left unchanged.
     */
    private int moveWindow()
    {
        int dist = moveAndSkip(depthLimit, 4);
        if (dist != 0) {
            // Rebase all stored positions before the counter overflows.
            if (++sequence == Integer.MAX_VALUE) {
                // After subtracting offset, sequence equals windowSize, so deltas to positions
                // still inside the window stay the same.
                int offset = Integer.MAX_VALUE - windowSize;
                table.normalizeTables(offset);
                normalize(chain, offset);
                sequence -= offset;
            }
            // position is the cyclic index of the current entry within the window.
            if (++position == windowSize) {
                position = 0;
            }
        }
        return dist;
    }

    @Override
    public IndexBuffer findMatches()
    {
        matches.count = 0;
        int maxLen = matchLenLimit;
        int nn = depthLimit;

        int distance = moveWindow();

        // Near the end of the input, match lengths and the nice length are capped at the bytes
        // that remain.
        if (distance < maxLen) {
            if (distance == 0) {
                return matches;
            }
            maxLen = distance;
            if (nn > distance) {
                nn = distance;
            }
        }

        table.calcHashes(buffer, readPos);
        // These deltas are distances back to earlier positions with the same hash. A value of
        // windowSize or more means there is no usable candidate.
        int delta2 = sequence - table.getPos2();
        int delta3 = sequence - table.getPos3();
        int currentMatch = table.getPos4();
        table.updateTables(sequence);

        int lenBest = 0;

        // Candidate found through the two-byte hash.
        if (delta2 < windowSize && buffer[readPos - delta2] == buffer[readPos]) {
            lenBest = 2;
            matches.keys[0] = 2;
            // Distances are reported minus one. A distance of 1 is stored as 0.
            matches.values[0] = delta2 - 1;
            matches.count = 1;
        }

        // Candidate found through the three-byte hash, if it differs from
        // the two-byte candidate.
        if (delta2 != delta3 && delta3 < windowSize
                && buffer[readPos - delta3] == buffer[readPos]) {
            lenBest = 3;
            matches.values[matches.count++] = delta3 - 1;
            // delta2 now holds the distance of the latest candidate, so the extension below
            // measures that candidate.
            delta2 = delta3;
        }

        // If a match was found, see how long it is.
        if (matches.count > 0) {
            while (lenBest < maxLen
                    && buffer[readPos + lenBest - delta2]
                    == buffer[readPos + lenBest]) {
                ++lenBest;
            }
            matches.keys[matches.count - 1] = lenBest;

            // The match is already long enough, but the current position must still go into the
            // tree so later searches find it.
            if (lenBest >= nn) {
                searchChain(nn, currentMatch);
                return matches;
            }
        }

        // Tree candidates are only recorded if they beat length 3 or the longer hash match.
        if (lenBest < 3) {
            lenBest = 3;
        }

        int depth = this.depthLimit2;

        // Link slots of the current position.
        int ptr1 = (position << 1) + 1;
        int ptr0 = (position << 1);

        // Lengths already known to match on each side.
        int len0 = 0;
        int len1 = 0;

        while (true) {
            // This is a binary tree descent. Every candidate between both bounds shares at least
            // min(len0, len1) leading bytes, so comparison can start there.
            int delta = sequence - currentMatch;

            if (depth-- == 0 || delta >= windowSize)
                break;

            // pair is the slot index of the candidate's cyclic entry. For example, position 2,
            // delta 5 and windowSize 10 give entry 7 and slot 14.
            int pair = position - delta;
            pair += (delta > position ? windowSize : 0);
            pair = pair << 1;

            int len = Math.min(len0, len1);

            if (buffer[readPos + len - delta] == buffer[readPos + len]) {
                while (++len < maxLen
                        && (buffer[readPos + len - delta]
                        == buffer[readPos + len]));
                if (len > lenBest) {
                    lenBest = len;
                    matches.keys[matches.count] = len;
                    matches.values[matches.count] = delta - 1;
                    ++matches.count;

                    // The matched entry's subtrees become the current entry's subtrees, which
                    // replaces the old node in the tree.
                    if (len >= nn) {
                        // Long enough: take over the links of the matched
                        // entry and stop.
                        chain[ptr0] = chain[pair];
                        chain[ptr1] = chain[pair + 1];
                        return matches;
                    }
                }
            }

            if ((buffer[readPos + len - delta] & 0xFF)
                    < (buffer[readPos + len] & 0xFF)) {
                // The candidate sorts below the current data: link it to
                // ptr0 and continue with its second link.
                chain[ptr0] = currentMatch;
                ptr0 = pair + 1;
                currentMatch = chain[ptr0];
                len1 = len;
            } else {
                // Otherwise link it to ptr1 and continue with its first link.
                chain[ptr1] = currentMatch;
                ptr1 = pair;
                currentMatch = chain[ptr1];
                len0 = len;
            }
        }

        // Search ended: terminate both open links.
        chain[ptr1] = 0;
        chain[ptr0] = 0;

        return matches;
    }


    /**
     * Inserts the current position into the tree the same way findMatches does, but records no
     * matches. Descent stops at niceLen bytes or after depthLimit2 steps.
     */
    private void searchChain(int niceLen, int currentMatch)
    {
        // Number of steps to perform in the chain
        int depth = this.depthLimit2;

        // Link slots of the current position.
        int ptr1 = (position << 1) + 1;
        int ptr0 = (position << 1);

        // Lengths already known to match on each side.
        int len0 = 0;
        int len1 = 0;

        while (true) {
            int delta = sequence - currentMatch;

            if (depth-- == 0 || delta >= windowSize)
                break;

            int pair = position - delta;
            pair += (delta > position ? windowSize : 0);
            pair = pair << 1;

            int len = Math.min(len0, len1);

            if (buffer[readPos + len - delta] == buffer[readPos + len]) {
                // The loop ends at niceLen. Callers cap niceLen at the available byte count.
                while (++len != niceLen) {
                    if (buffer[readPos + len - delta]
                            != buffer[readPos + len])
                        break;
                }
                if (len == niceLen) {
                    // Long enough: take over the links of the matched
                    // entry and stop.
                    this.chain[ptr0] = this.chain[pair];
                    this.chain[ptr1] = this.chain[pair + 1];
                    return;
                }
            }

            if ((buffer[readPos + len - delta] & 0xFF)
                    < (buffer[readPos + len] & 0xFF)) {
                // The candidate sorts below the current data: link it to
                // ptr0 and continue with its second link.
                chain[ptr0] = currentMatch;
                ptr0 = pair + 1;
                currentMatch = chain[ptr0];
                len1 = len;
            } else {
                // Otherwise link it to ptr1 and continue with its first link.
                chain[ptr1] = currentMatch;
                ptr1 = pair;
                currentMatch = chain[ptr1];
                len0 = len;
            }
        }

        // Search ended: terminate both open links.
        chain[ptr1] = 0;
        chain[ptr0] = 0;
        return;
    }



    /**
     * Each skipped byte is still hashed and inserted, so later matches can refer to it.
     */
    @Override
    public void skip(int len)
    {
        while (len-- > 0) {
            int maxLen = depthLimit;

            int distance = moveWindow();
            // With fewer bytes left than depthLimit, the insertion search is limited to what
            // remains.
            if (distance < maxLen) {
                if (distance == 0) {
                    continue;
                }
                maxLen = distance;
            }

            // Get the hashes of the current position.
            table.calcHashes(buffer, readPos);

            // Update the hash table and read the current pointer.
            int currentMatch = table.getPos4();
            table.updateTables(sequence);

            // Insert the current position into the chain.
            searchChain(maxLen, currentMatch);
        }
    }
}
