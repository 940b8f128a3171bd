package LorbeVel;

/**
 * Base type of the SQL handlers; ExtendedSqlHandler, the only one in the tree, uses no member of it.
 */
public class SqlHandler
{
}
