package LorbeVel;

import java.util.regex.Matcher;

// extra class to keep track of process offset in a Matcher
class MatchIterator {
    /**
     * Null matcher makes nextMatch always report no match and leaves the offsets at zero.
     */
    private Matcher matcher = null;
    private int matchStart = 0;
    private int matchEnd = 0;
    private int lastEnd = 0;
    private boolean matched = false;
    private String input = "";

    /**
     * Construction resets the matcher and runs the first find, so hasMatch is valid at once.
     */
    public MatchIterator(String input, Matcher matcher) {
        this.input = input;
        this.matcher = matcher;
        reset();
    }

    public boolean hasMatch() {
        return matched;
    }

    public boolean nextMatch() {
        boolean result = false;
        if (matcher != null) {
            if (result = matcher.find()) {
                // lastEnd keeps the end of the previous match before the new bounds replace it.
                lastEnd = matchEnd;
                matchStart = matcher.start();
                matchEnd = matcher.end();
            }
        }

        return result;
    }

    public boolean isGroupEmpty(int group) {
        String groupstr = group(group);
        return groupstr == null || groupstr.length() == 0;
    }

    public String group(int group) {
        return matcher.group(group);
    }

    public void reset() {
        if (matcher != null)
            matcher.reset();

        lastEnd = matchEnd = matchStart = 0;
        matched = nextMatch();
    }

    public void appendReplacement(StringBuffer buf, String replacement) {
        matcher.appendReplacement(buf, replacement);
    }

    public String remainder() {
        // matchEnd is the end of the last successful find; after appendAllReplacements it is the
        // tail after the final match.
        return input.substring(matchEnd);
    }

    public void appendAllReplacements(StringBuffer buf, String replacement) {
        // Starting from reset makes the first find current, so the do-while appends the match
        // already found before looking for the next.
        reset();
        if (matched) {
            do {
                appendReplacement(buf, replacement);
            } while (nextMatch());
        }

        buf.append(remainder());
        // Resetting afterwards leaves the iterator on its first match again for further calls.
        reset();
    }

    public String replaceAll(String replacement) {
        StringBuffer buf = new StringBuffer();
        appendAllReplacements(buf, replacement);
        return buf.toString();
    }
}
