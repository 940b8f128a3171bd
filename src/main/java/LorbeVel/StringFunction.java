package LorbeVel;

/**
 * Formatter that ignores the picture arguments and only converts the text.
 */
public class StringFunction extends BaseFormatter implements Formatter {
    public StringFunction() {
        super();
    }

    @Override
    public String formatValue(String text, String[] pic) throws ConnectorException {
        return StringUtils.convertText(text);
    }
}
