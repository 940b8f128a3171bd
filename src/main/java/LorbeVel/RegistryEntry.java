package LorbeVel;

/**
 * An object kept in a context registry; it is released when the registry is cleared.
 */
interface RegistryEntry
{
    void release() throws Exception;

    /**
     * Disposing an entry releases it.
     */
    default void dispose() throws Exception
    {
        release();
    }
}
