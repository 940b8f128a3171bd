package LorbeVel;

/**
 * Something that has work to complete when its user is done with it.
 */
interface Finishable
{
    void finish() throws Exception;
}
