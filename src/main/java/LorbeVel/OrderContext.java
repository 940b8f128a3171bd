package LorbeVel;

/**
 * A function node whose value depends on the order of the rows (a window function): the resolver
 * gives it the ORDER BY / PARTITION BY groups of its window as children.
 */
interface OrderContext extends Clause
{
    /**
     * True when the rows must be read in order through the window (ranking functions and frames
     * other than the running one), so an ORDER BY that repeats the partitions is kept.
     */
    boolean canStream();
}
