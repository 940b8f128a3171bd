package LorbeVel;

/**
 * The function node a window operation works for (WindowedSelect): the operations it creates
 * register the names of the values they keep with it, and also as details when the node asks
 * for them.
 */
interface FunctionCall
{
    /** True when the operations register their names as details as well. */
    boolean hasDetails();
}
