package LorbeVel;

/**
 * Base for formatters that take exactly one attribute value.
 */
public abstract class AttributeFormatter
{
    public abstract String formatValue(String value, String[] options) throws ConnectorException;

    public String format(String[] attributeValues, String[] options) throws ConnectorException
    {
        try
        {
            // Zero values or more than one value is an error.
            if (attributeValues.length > 1) {
                throw new ConnectorException(StringUtils.getClassName(this), "This formatter accepts only single valued attributes.");
            
            }else if (attributeValues.length < 1) {
                throw new ConnectorException(StringUtils.getClassName(this), "Attribute value is required.");
            }

            return formatValue(attributeValues[0], options);
        }
        catch (Exception e)
        {
            // Every failure, including the two checks above, is rewrapped with this formatter's
            // class name and the original message.
            throw new ConnectorException(StringUtils.getClassName(this), StringUtils.getMessage(e));
        }
    }
}
