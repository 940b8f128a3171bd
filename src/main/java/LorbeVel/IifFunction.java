package LorbeVel;

/**
 * This function is similar to the SQL IIF() function.
 * Provides an inline way to express the "IF" condition of an IF statement.
 * There are three parameters:
 * <code>
 * function(condition: string, truepart: string, falsepart: string) : string
 * </code>
 */
public class IifFunction extends AttributeFormatter2 implements Formatter{

    @Override
    public String formatValue(String value, String[] args) throws ConnectorException{
        // With no arguments, the result is the literal "true" or "false".
        String truePart = (args != null && args.length > 0) ? args[0] : "true";
        String falsePart = (args != null && args.length > 1) ? args[1] : "false";
        // A null or empty value always selects the false part.
        return (!StringUtils.isNullOrEmpty(value) && StringUtils.isTrue(value) ) ? truePart : falsePart;
    }
}
