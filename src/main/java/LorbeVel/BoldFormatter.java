package LorbeVel;

/**
 * Wraps the value in <b> tags without escaping it.
 */
public class BoldFormatter extends AttributeFormatter2 implements Formatter
{
    @Override
    public String formatValue(final String value, final String[] options) throws ODataException {
        return "<b>" + value + "</b>";
    }
}
