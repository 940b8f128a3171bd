package LorbeVel;

/**
 * The result of a StatementExecutor3 check: no value when the check passes, else the message
 * telling why it failed.
 */
public class MatchSpec {
    private static final MatchSpec NULL = new MatchSpec(null);

    public final String value;

    private MatchSpec(String value) {
        this.value = value;
    }

    /** The result of a passed check. */
    public static MatchSpec nullInstance() {
        return NULL;
    }

    public static MatchSpec fromValue(String value) {
        return new MatchSpec(value);
    }
}
