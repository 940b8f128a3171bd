package LorbeVel;

/**
 * A formatter that converts the input value and formats it with the pattern
 * given as the first option.
 */
public class ScalarFunction extends BaseFormatter implements Formatter {

    /**
     * Applies a formatting operation to the input value.
     *
     * @param value the value to be formatted
     * @param options the formatting options; the first one is the pattern
     * @return the formatted value
     * @throws ConnectorException if the formatting operation fails
     */
    @Override
    public String formatValue(String value, String[] options) throws ConnectorException {
        try {
            // A missing or empty options array passes a null pattern.
            String pattern = (options != null && options.length > 0) ? options[0] : null;
            return StringUtils.parse(value, DateTimeValue.getDefault()).format(pattern);
        } catch (Exception ex) {
            // Any parse or format failure is reported as a ConnectorException naming this
            // formatter.
            throw new ConnectorException(StringUtils.getClassName(this), StringUtils.getErrorMessage(ex));
        }
    }
}
