package LorbeVel;

/**
 * Supplies a data access with an existing JDBC connection instead of one it opens itself.
 */
public interface ConnectionProvider
{
    void provide(ConnectionHolder holder) throws Exception;
}
