package LorbeVel;

/**
 * A listener of a transfer that can be told its progress; it may cancel the transfer by setting
 * cancel[0]. Listeners that do not follow progress ignore it.
 */
interface BatchVisitor
{
    default void notifyProgress(int current, int total, boolean[] cancel)
    {
    }
}
