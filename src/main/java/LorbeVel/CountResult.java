package LorbeVel;

/**
 * A result that knows how many rows it holds.
 */
interface CountResult
{
    int getCount() throws Exception;
}
