package LorbeVel;

/**
 * String comparison function.
 *
 * <pre>
 * STRING_COMPARE(str1, str2[, case_sensitive])
 * </pre>
 *
 * A null first argument sorts after a non-null second argument, a non-null
 * first argument before a null second one, and two nulls are equal.
 */
public class StringCompareFunction extends AbstractFunction {

    public StringCompareFunction() {
        // Null ordering: for example STRING_COMPARE(NULL, 'a') gives 1, ('a', NULL) gives -1, and
        // two nulls give 0.
        super("STRING_COMPARE", 4, 2, 3);
    }

    @Override
    public Object evaluate(AbstractContext wrapper, Object[] args) throws Exception {
        // If the 3rd argument is not specified, regards as case insensitive comparation.
        boolean isCaseSensitive = false;
        if (args.length > 2) {
            // The third argument is cast to String, so a non-string value fails here; text that is
            // not a boolean falls back to case-insensitive.
            isCaseSensitive = StringUtils.parseBoolean((String) args[2], false);
        }

        if (isNullValue(args[0]) && !isNullValue(args[1])) {
            return 1;
        } else if (!isNullValue(args[0]) && isNullValue(args[1])) {
            return -1;
        } else if (isNullValue(args[0]) && isNullValue(args[1])) {
            return 0;
        } else {
            return (isCaseSensitive ? StringUtils.compare(sharedContext.toText(args[0], ""), sharedContext
                    .toText(args[1], ""), true) : StringUtils.compare(sharedContext.toText(args[0], ""), sharedContext
                    .toText(args[1], ""), false));
        }
    }
}
