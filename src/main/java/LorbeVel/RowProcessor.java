package LorbeVel;

import java.util.List;

/**
 * Processes the rows of a join side: transforms each row, tells equivalent rows apart and collects matches.
 */
interface RowProcessor
{
    void setContext(Container callback);

    boolean isComplete();

    boolean isActive();

    Target transform(Target target) throws Exception;

    boolean isEquivalent(Target target, Target other, List<Target> list) throws Exception;

    void collect(Target target, List<Target> list) throws Exception;

    boolean setEnabled(boolean enabled);
}
