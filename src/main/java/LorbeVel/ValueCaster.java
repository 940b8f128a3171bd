package LorbeVel;

/**
 * Converts a value to the form a target column takes (a date, a time, a number...), with the
 * settings of the connection.
 */
interface ValueCaster
{
    Object cast(Object value, Context2 context) throws Exception;
}
