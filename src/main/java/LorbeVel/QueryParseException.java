package LorbeVel;

/**
 * A command packet from a MySQL protocol client that cannot be read (empty or cut short).
 */
class QueryParseException extends Exception
{
    public QueryParseException(String message)
    {
        super(message);
    }
}
