package LorbeVel;

/**
 * A result (possibly wrapping another) that can count its rows.
 */
interface CountableResult
{
    int getCount() throws Exception;
}
