package LorbeVel;

/**
 * Returns the first parameter when every character is upper case, otherwise the second; these
 * default to "true" and "false".
 */
public class UpperCaseCheckFunction extends AttributeFormatter2 implements Formatter {
    @Override
    public String formatValue(String value, String[] parameters) throws ODataException {
        String trueValue = (parameters == null || parameters.length <= 0) ? "true" : parameters[0];
        String falseValue = (parameters == null || parameters.length <= 1) ? "false" : parameters[1];
        // An empty or null value counts as not upper case.
        if (StringUtils.isEmpty(value)) {
            return falseValue;
        }
        for (int i = 0; i < value.length(); i++) {
            // Digits, spaces and punctuation are not upper case, so "AB1" gives the false value.
            if (!Character.isUpperCase(value.charAt(i))) {
                return falseValue;
            }
        }
        return trueValue;
    }
}
