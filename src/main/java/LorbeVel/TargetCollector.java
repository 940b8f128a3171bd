package LorbeVel;

import java.util.Collection;

/**
 * Collects result rows (targets), optionally up to a limit, and gives them back.
 */
interface TargetCollector
{
    void add(Target target) throws Exception;

    int size();

    Collection<Target> getAll() throws Exception;

    void clear();

    void release();

    void offer(Target target);

    void addLimited(Collection<Target> items, int limit) throws Exception;
}
