package LorbeVel;

public class BooleanFunction extends BaseFormatter implements Formatter
{
    @Override
    public String formatValue(final String arg, final String[] array) throws ConnectorException {
        // array[0] is the text for true and array[1] the text for false; they default to "true"
        // and "false".
        final String s = (array != null && array.length > 0) ? array[0] : "true";
        final String s2 = (array != null && array.length > 1) ? array[1] : "false";
        if (StringUtils.isEmpty(arg)) {
            return s2;
        }
        // A value that does not parse falls back to 1 before the boolean conversion.
        return DateTimeValue.toBoolean(StringUtils.toInt(arg, 1)) ? s : s2;
    }
}
