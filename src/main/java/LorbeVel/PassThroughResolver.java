package LorbeVel;

/**
 * No-op formatter.
 */
public class PassThroughResolver extends AttributeFormatter implements Formatter
{
    //------------------------------------------------------------------------
    // Formatter Implementation
    //------------------------------------------------------------------------

    /**
     * Return the value unchanged.
     * 
     * @param value value to format
     * @param args formatter options
     * @return formatted string
     */
    @Override
    public String formatValue(String value, String[] args) throws ConnectorException
    {
        // Null passes through as null; any other value is returned as given.
        if (value == null)
        {
            return null;
        }
        else
        {
            return value;
        }
    }
}
