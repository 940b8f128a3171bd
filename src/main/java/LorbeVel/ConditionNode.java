package LorbeVel;

/**
 * A condition on the result of a source, telling whether the result is empty.
 */
public abstract class ConditionNode {
   public abstract boolean isEmpty() throws Exception;
}
