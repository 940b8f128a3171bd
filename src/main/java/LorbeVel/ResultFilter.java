package LorbeVel;

/**
 * Filters the results of a call plan before they are returned.
 */
interface ResultFilter
{
    void filterResults(CallPlan plan) throws Exception;
}
