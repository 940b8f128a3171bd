package LorbeVel;

public class BooleanFunction extends BaseFormatter implements Formatter
{
    @Override
    public String formatValue(final String value, final String[] options) throws ConnectorException {
        // options[0] is the text for true and options[1] the text for false; they default to "true"
        // and "false".
        final String trueText = (options != null && options.length > 0) ? options[0] : "true";
        final String falseText = (options != null && options.length > 1) ? options[1] : "false";
        if (StringUtils.isEmpty(value)) {
            return falseText;
        }
        // A value that does not parse falls back to 1 before the boolean conversion.
        return DateTimeValue.toBoolean(StringUtils.toInt(value, 1)) ? trueText : falseText;
    }
}
