package LorbeVel;

/**
 * Returns a null match when the value is accepted, or a match with an error message when it is
 * rejected.
 */
public class AllowedValuesValidator implements StatementExecutor3 {

    public static final AllowedValuesValidator INSTANCE = new AllowedValuesValidator();

    private AllowedValuesValidator() {
    }

    public static AllowedValuesValidator getInstance() {
        return INSTANCE;
    }

    @Override
    public MatchSpec execute(StatementSpec r, Object arg, ValueConverter converter) throws ODataException {

        if (arg instanceof String) {
            String valueAsString = (String) arg;
            // The default value is always accepted, even if it is not in the list.
            if (StringUtils.textEquals(valueAsString, r.defaultValue)) {
                return MatchSpec.nullInstance();
            }
            // The value is checked against the comma-separated allowedValues. Values that are not
            // strings pass unchecked.
            if (!StringUtils.contains(StringUtils.split(r.allowedValues, ","), valueAsString, true)) {
                return MatchSpec.fromValue("The value '" + arg + "' is not allowed. Possible values are: '" + r.allowedValues + "'");
            }
        }
        return MatchSpec.nullInstance();
    }
}
