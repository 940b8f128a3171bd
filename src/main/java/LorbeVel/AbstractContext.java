package LorbeVel;

/**
 * Base class for shared execution context state.
 */
public abstract class AbstractContext
{
    /**
     * Returns whether text comparisons heed case.
     *
     * @return True when case matters
     */
    public abstract boolean isCaseSensitive();

    /**
     * Looks up a value from the current source.
     *
     * @param name Lookup key
     * @return Resolved value or null when there is no source
     * @throws Exception When lookup fails
     */
    public Object lookup(String name) throws Exception
    {
        SchemaAccess currentSource = openSource();
        if (currentSource == null)
        {
            return null;
        }
        else
        {
            return currentSource.getValue(name);
        }
    }

    /**
     * Returns the current schema source.
     *
     * @return Schema source or null
     */
    public abstract SchemaAccess openSource();

    /**
     * Returns the connection metadata.
     *
     * @return Connection metadata
     */
    public abstract ConnectionMetadata getMetadata();

    /**
     * Returns the request converter.
     *
     * @return Request converter
     */
    public abstract ValueConverter getRequest();

    /**
     * Returns the response converter.
     *
     * @return Response converter
     */
    public abstract ValueConverter getResponse();

    /**
     * Returns the session information.
     *
     * @return Session information
     */
    public abstract SessionInfo getSession();

    /**
     * Returns the settings of the connection the functions run for.
     *
     * @return Connection settings or null
     */
    public SchemaAccess getSettings()
    {
        return openSource();
    }

    /**
     * Returns the converter that reads argument values, with the request converter's settings.
     *
     * @return Argument converter
     */
    public TypeConverter getTypeConverter()
    {
        return new TypeConverter(getRequest());
    }

    /**
     * Returns the converter that parses date, time and binary values.
     *
     * @return Value parser
     */
    public TypeConverter getValueParser()
    {
        return getTypeConverter();
    }

    /**
     * Returns the converter that parses numbers.
     *
     * @return Number parser
     */
    public TypeConverter getNumberParser()
    {
        return getTypeConverter();
    }

    private FormatSpec owner;
    
    public FormatSpec getOwner()
    {
        return owner;
    }
    
    public void setOwner(FormatSpec owner)
    {
        this.owner = owner;
    }
}
