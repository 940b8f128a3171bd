package LorbeVel;

/**
 * Errors raised by the metadata cache. A read of a level whose structure has not been created yet
 * fails with a missing-structure error, which callers tell apart from real failures.
 */
class CacheErrors
{
    static final String SOURCE = "MetaCache";

    /**
     * The error a cache read raises when the level it reads has not been initialized.
     */
    static class MissingStructureException extends ConnectorException
    {
        MissingStructureException(String level)
        {
            super(SOURCE, "The cache structure for level " + level + " does not exist.");
        }
    }

    static ConnectorException missingStructure(String level)
    {
        return new MissingStructureException(level);
    }

    static boolean isMissingStructure(Throwable ex)
    {
        return ex instanceof MissingStructureException;
    }
}
