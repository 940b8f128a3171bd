package LorbeVel;

import java.util.regex.Matcher;

/**
 * Wraps a Matcher and tracks the positions of the current match.
 */
class RegexTokenizer {

    /**
     * The <CODE>Matcher</CODE> to use.
     */
    private Matcher matcher;

    /**
     * The start of the current match.
     */
    private int start;

    /**
     * The end of the current match.
     */
    private int end;

    /**
     * The end of the previous match.
     */
    private int lastEnd;

    /**
     * Whether the first search found a match.
     */
    private boolean isMatch;

    /**
     * The data.
     */
    private String data;

    /**
     * Creates an instance.
     *
     * @param theData  The data.
     * @param theMatcher The matcher.
     */
    public RegexTokenizer(final String theData, final Matcher theMatcher) {
        matcher = null;
        start = 0;
        end = 0;
        lastEnd = 0;
        isMatch = false;
        data = "";
        // The matcher is used as given and is reset right away, so its earlier position is lost.
        data = theData;
        matcher = theMatcher;
        reset();
    }

    /**
     * Returns whether it is a match.
     *
     * @return Whether it is a match.
     */
    public boolean isMatch() {
        return isMatch;
    }

    /**
     * Finds the next token.
     *
     * @return Whether found.
     */
    public boolean find() {
        boolean result = false;

        if (matcher != null) {
            result = matcher.find();

            if (result) {
                // lastEnd keeps the previous end, so the text between matches runs from lastEnd to
                // start.
                lastEnd = end;
                start = matcher.start();
                end = matcher.end();
            }
        }

        return result;
    }

    /**
     * Returns the group.
     *
     * @param groupNum The group number.
     * @return The group.
     */
    public String group(final int groupNum) {
        // Assumes a matcher was given; a null matcher makes this throw.
        return matcher.group(groupNum);
    }

    /**
     * Resets the tokenizer.
     */
    public void reset() {
        if (matcher != null) {
            matcher.reset();
        }

        start = 0;
        end = 0;
        lastEnd = 0;
        // isMatch records only whether a first match exists; that search already moves past it, so
        // the next find() gives the second match.
        isMatch = find();
    }
}
