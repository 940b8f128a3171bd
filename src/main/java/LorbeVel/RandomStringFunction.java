package LorbeVel;

public class RandomStringFunction extends AttributeFormatter implements Formatter
{
    @Override
    public String formatValue(final String value, final String[] options) throws ConnectorException {
        // The length defaults to 100 characters when no argument is given or the argument does not
        // parse.
        int n = 100;
        if (options != null && options.length > 0) {
            n = StringUtils.toInt(options[0], 100);
        }
        return StringUtils.encode(StringUtils.random(n));
    }
}
