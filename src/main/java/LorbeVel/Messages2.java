package LorbeVel;

/**
 * Messages of the SQL parser and engine: the ErrorFactory3 helpers (texts translated for the
 * current language, "{0}", "{1}"... filled in, and errors made from them) under the name the
 * parser code uses, plus its shortcuts.
 */
public class Messages2 extends ErrorFactory3 {

    protected Messages2() {
    }

    public static String get(String text, Object... args) {
        return format(text, args);
    }

    public static String localize(String text, Object... args) {
        return format(text, args);
    }

    public static String message(String text, Object... args) {
        return format(text, args);
    }

    public static ODataException createException(String text, Object... args) {
        return error(text, args);
    }
}
