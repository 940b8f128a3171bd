package LorbeVel;

/**
 * Tells whether a string is a formatted date or time.
 */
interface TimeParser
{
    boolean isDate(String input);
}
