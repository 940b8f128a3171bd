package LorbeVel;

/**
 * A metadata connection whose current schema can be switched, as a USE statement does.
 */
interface MetadataSource
{
    void setSchema(String schema) throws Exception;

    /**
     * Makes the named schema the current one (USE name).
     */
    default void useTable(String name) throws Exception
    {
        setSchema(name);
    }
}
