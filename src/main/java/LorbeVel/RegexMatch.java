package LorbeVel;

import java.util.regex.Matcher;

/**
 * The first match of a RegexMatcher pattern in an input, with its groups.
 */
class RegexMatch {
    private final Matcher matcher;
    private final boolean success;

    RegexMatch(String input, Matcher matcher) {
        this.matcher = matcher;
        this.success = matcher.find();
    }

    boolean isSuccess() {
        return success;
    }

    /** The text of the numbered group (0 the whole match), null when there is no match or the group took no part. */
    String group(int index) {
        return success ? matcher.group(index) : null;
    }

    /** The text of the named group, null when there is no match or the group took no part. */
    String group(String name) {
        return success ? matcher.group(name) : null;
    }
}
