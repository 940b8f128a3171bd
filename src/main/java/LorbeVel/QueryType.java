package LorbeVel;

/**
 * Kind of SQL statement.
 */
public enum QueryType
{
    UNKNOWN,
    UNPARSED,
    SELECT,
    SELECTINTO,
    INSERT,
    UPDATE,
    DELETE,
    UPSERT,
    CREATE,
    ALTERTABLE,
    DROP,
    EXEC,
    REPLICATE,
    CACHE,
    CHECKCACHE,
    GETDELETED
}
