package LorbeVel;

/**
 * Checks of method arguments: a null one is an IllegalArgumentException naming it.
 */
class ArgumentChecks {

    static <T> T checkNotNull(T value, String name) {
        if (value == null) {
            throw new IllegalArgumentException("The argument '" + name + "' must not be null.");
        }
        return value;
    }

    static <T> T notNull(T value, String name) {
        return checkNotNull(value, name);
    }

    static <T> T requireNonNull(T value, String name) {
        return checkNotNull(value, name);
    }
}
